package ru.weltalio.app.features.support

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil

/**
 * Время «дд.ММ, ЧЧ:мм» в локальном поясе устройства + размер файла.
 */
object SupportFormat {
    private val short = DateTimeFormatter.ofPattern("dd.MM, HH:mm", Locale.forLanguageTag("ru"))

    fun time(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        // Unparseable timestamps are shown as received instead of failing.
        return runCatching {
            OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(short)
        }.getOrDefault(value)
    }

    /** Размер файла в МБ (с запятой) или в КБ с округлением вверх. */
    fun size(n: Long): String = when {
        // 1_048_576 is 1024×1024: 1_572_864 bytes gives "1,5 МБ", and 1500 bytes gives "2 КБ".
        n >= 1_048_576 -> String.format(Locale.US, "%.1f МБ", n / 1_048_576.0).replace('.', ',')
        else -> "${ceil(n / 1024.0).toInt()} КБ"
    }
}
