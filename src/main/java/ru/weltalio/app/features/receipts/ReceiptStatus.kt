/*
 * Turns receipt status codes into Russian labels and theme colours; an unknown code is shown as
 * the code itself and coloured like a draft.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.weltalio.app.ui.theme.Theme

object ReceiptStatus {
    /**
     * Unknown codes pass through unchanged.
     */
    fun label(status: String): String = when (status) {
        "draft" -> "Черновик"
        "posted" -> "Проведён"
        "cancelled" -> "Отменён"
        else -> status
    }
}

/** Цвет статуса документа: черновик — warning, проведён — success, отменён — danger. */
@Composable
fun receiptStatusColor(status: String): Color = when (status) {
    "posted" -> Theme.palette.success
    "cancelled" -> Theme.palette.danger
    else -> Theme.palette.warning
}
