/*
 * Maps market codes to Russian display labels through stateless string lookups.
 */
package ru.weltalio.app.features.market

object MarketParityLabels {
    /**
     * Unknown codes are returned unchanged, as in phoneChangeStatus.
     */
    fun legalKind(kind: String): String = when (kind) {
        "person" -> "Физическое лицо"
        "ip" -> "Индивидуальный предприниматель"
        "company" -> "Юридическое лицо"
        else -> kind
    }

    fun phoneChangeStatus(status: String): String = when (status) {
        "pending" -> "На рассмотрении"
        "approved" -> "Одобрена"
        "rejected" -> "Отклонена"
        "cancelled" -> "Отозвана"
        else -> status
    }

    /**
     * Unknown kinds fall back to a generic label rather than the raw code.
     */
    fun attachmentKind(kind: String): String = when (kind) {
        "image" -> "Фото"
        "video" -> "Видео"
        "file" -> "Файл"
        else -> "Вложение"
    }

    /**
     * Shares image and video labels with attachmentKind and adds pdf and spreadsheet; any other
     * kind becomes the file label.
     */
    fun fileKind(kind: String): String = when (kind) {
        "image" -> "Фото"
        "video" -> "Видео"
        "pdf" -> "PDF"
        "spreadsheet" -> "Таблица"
        else -> "Файл"
    }
}
