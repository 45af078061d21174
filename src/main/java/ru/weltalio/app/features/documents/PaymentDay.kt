/*
 * Converts payment timestamps into the device's local time and groups a payment list into day
 * sections with Russian headings. group walks the list once and adds each payment to the previous
 * section only when their day keys match, so the input order decides the sections. title picks
 * each heading relative to the current date.
 */
package ru.weltalio.app.features.documents

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Группировка списка платежей по дням.
 */
object PaymentDay {

    private val RU: Locale = Locale.forLanguageTag("ru")
    private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM", RU)
    private val DAY_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy", RU)
    private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", RU)

    /**
     * Null or empty input, and any string OffsetDateTime cannot parse, gives null, so time then
     * returns an empty string.
     */
    private fun local(value: String?): LocalDateTime? {
        val v = value?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching {
            OffsetDateTime.parse(v)
                .atZoneSameInstant(ZoneId.systemDefault())
                .toLocalDateTime()
        }.getOrNull()
    }

    fun time(value: String?): String =
        local(value)?.format(TIME) ?: ""

    data class Day(
        val key: String,
        val title: String,
        val items: List<PaymentDTO>,
    )

    fun group(items: List<PaymentDTO>): List<Day> {
        val out = mutableListOf<Day>()
        for (p in items) {
            val dt = local(p.paidAt)
            // Без смещения пробуем взять только дату из первых 10 символов
            val day = dt?.toLocalDate()
                ?: p.paidAt
                    ?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
            // Payments with no readable date share the dash key, so consecutive ones fall into one
            // "Без даты" section.
            val key = day?.toString() ?: "—"
            val last = out.lastOrNull()
            // Only the last section is compared, so days 5, 5, 4, 5 give three sections, not two.
            if (last != null && last.key == key) {
                out[out.lastIndex] = last.copy(items = last.items + p)
            } else {
                out.add(Day(key, title(day), listOf(p)))
            }
        }
        return out
    }

    private fun title(date: LocalDate?): String {
        if (date == null) return "Без даты"
        val today = LocalDate.now()
        if (date == today) return "Сегодня"
        if (date == today.minusDays(1)) return "Вчера"
        // Older dates show day and month, and the year is added only when it differs from the
        // current one.
        return if (date.year == today.year) date.format(DAY) else date.format(DAY_YEAR)
    }
}
