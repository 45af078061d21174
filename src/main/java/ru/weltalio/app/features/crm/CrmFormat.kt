/*
 * Turns raw CRM values into short display strings: timestamps into a clock time or day.month,
 * seconds into minutes and seconds, and channel or category codes into icons or labels. Each
 * function is stateless.
 */
package ru.weltalio.app.features.crm

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Форматирование и подписи CRM: время, длительность, иконки каналов, категории. */
object CrmFormat {
    /** "2026-05-21T20:23:16" → "20:23" (сегодня) или "21.05". */
    fun time(ts: String?): String {
        // Shorter strings are rejected because the later substring(11, 16) needs at least 16
        // characters.
        if (ts.isNullOrEmpty() || ts.length < 16) return ""
        val day = ts.substring(0, 10)
        // The timestamp is compared as plain text with today's date, without time zone conversion.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return if (day == today) ts.substring(11, 16)
        else "${day.substring(8, 10)}.${day.substring(5, 7)}"
    }

    /** секунды → "m:ss". */
    fun duration(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        // For example, 125 gives "2:05", and a negative input becomes "0:00".
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }

    /** Эмодзи-иконка канала. */
    fun channelIcon(channel: String): String = when (channel) {
        "telegram" -> "✈️"; "mail" -> "📧"; "avito" -> "🅰️"
        else -> "✍️"
    }

    /** Подпись категории. */
    fun categoryLabel(category: String): String? = when (category) {
        "photo" -> "Нужно фото"; "vin" -> "Подбор по VIN"; else -> null
    }
}
