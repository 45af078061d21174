/*
 * Maps raw codes for receipt status, goods category, part position, rim type and tire season to
 * Russian display labels, and formats deletion timestamps. Unknown codes pass through unchanged,
 * and null gives an empty string, except in category, which returns null instead.
 */
package ru.weltalio.app.features.products

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object ProductLabels {
    const val DELETED = "deleted"

    /**
     * Any status not listed is shown as its raw code rather than failing.
     */
    fun status(receiptStatus: String): String = when (receiptStatus) {
        "posted" -> "В продаже"
        "reserved" -> "Резерв"
        "sold" -> "Продан"
        "written_off" -> "Списан"
        "draft" -> "Черновик"
        DELETED -> "Удалён"
        else -> receiptStatus
    }

    fun deletedDate(raw: String?): String? {
        val input = raw?.trim().orEmpty()
        if (input.isEmpty()) return null
        // Parsing requires an offset; any parse failure becomes null, and a success is converted
        // to the device time zone before formatting.
        val parsed = runCatching {
            OffsetDateTime.parse(input)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy 'в' HH:mm"))
        }.getOrNull()
        if (parsed != null) return parsed
        // Fallback: reorder a leading yyyy-MM-dd date into dd.MM.yyyy
        val parts = input.take(10).split("-")
        // Input without exactly two hyphens in its first ten characters yields null, so callers
        // must handle a missing label.
        return if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else null
    }

    fun category(goodsCategory: String?): String? = when (goodsCategory) {
        "new" -> "Новые"
        "used" -> "Б/У"
        "contract" -> "Контракт"
        else -> null
    }

    fun position(raw: String?): String = when (raw) {
        "front_left" -> "Передний левый"
        "front_right" -> "Передний правый"
        "rear_left" -> "Задний левый"
        "rear_right" -> "Задний правый"
        "front" -> "Передний"
        "rear" -> "Задний"
        "left" -> "Левый"
        "right" -> "Правый"
        else -> raw.orEmpty()
    }

    fun rimType(raw: String?): String = when (raw) {
        "forged" -> "Кованый"
        "pressed" -> "Штампованный"
        "stamped" -> "Штампованный"
        "cast" -> "Литой"
        else -> raw.orEmpty()
    }

    fun tireSeason(raw: String?): String = when (raw) {
        "summer" -> "Лето"
        "winter" -> "Зима"
        "all_seasons" -> "Всесезонная"
        "all" -> "Всесезонная"
        else -> raw.orEmpty()
    }
}
