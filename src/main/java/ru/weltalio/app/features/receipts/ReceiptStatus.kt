package ru.weltalio.app.features.receipts

object ReceiptStatus {
    /**
     * Unknown status codes are shown as sent, not hidden.
     */
    fun label(status: String): String = when (status) {
        "draft" -> "Черновик"
        "posted" -> "Проведён"
        "cancelled" -> "Отменён"
        else -> status
    }
}
