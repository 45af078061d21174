/*
 * Formats ISO date strings into Russian month headings and short or long dates, groups items by
 * month, and picks Russian plural forms. The grouping key is the first seven characters of each
 * date, "YYYY-MM", which monthTitle turns back into a heading. Every formatter returns its input
 * unchanged when parsing fails.
 */
package ru.weltalio.app.features.documents

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Даты и группировка для документов. */
object DocDates {
    private val RU = Locale.forLanguageTag("ru")
    /**
     * "LLLL" is the standalone month name, giving "июль" rather than the genitive "июля".
     */
    private val MONTH = DateTimeFormatter.ofPattern("LLLL yyyy", RU)
    private val SHORT = DateTimeFormatter.ofPattern("d MMM", RU)   // 29 апр
    private val LONG = DateTimeFormatter.ofPattern("d MMMM yyyy", RU) // 30 апреля 2026

    /** Группировка: YYYY-MM desc → items desc по дате, при равенстве — в исходном порядке. */
    fun <T> months(items: List<T>, date: (T) -> String): List<Pair<String, List<T>>> =
        items.withIndex()
            .groupBy { date(it.value).take(7) }
            .toSortedMap(compareByDescending { it })
            .map { (k, list) ->
                k to list.sortedWith(
                    compareByDescending<IndexedValue<T>> { date(it.value) }
                        .thenBy { it.index },
                ).map { it.value }
            }

    /** «июль 2026» → «Июль 2026». */
    fun monthTitle(key: String): String =
        runCatching {
            // YearMonth.parse accepts only "YYYY-MM", so a malformed key comes back as it was.
            YearMonth.parse(key).format(MONTH).replaceFirstChar { it.uppercase() }
        }.getOrDefault(key)

    /** ISO/date → «29 апр». */
    fun short(value: String): String =
        runCatching { LocalDate.parse(value.take(10)).format(SHORT) }.getOrDefault(value)

    /** ISO/date → «30 апреля 2026». */
    fun long(value: String): String =
        runCatching { LocalDate.parse(value.take(10)).format(LONG) }.getOrDefault(value)

    /** Русское склонение: 1 позиция / 2 позиции / 5 позиций. */
    fun plural(n: Int, one: String, few: String, many: String): String {
        // For example, 21 gives mod10 1 and mod100 21, so "one"; 112 gives mod100 12, so "many".
        val mod10 = n % 10
        val mod100 = n % 100
        return when {
            // Checking 11 to 14 first keeps 11 from matching "one" through mod10.
            mod100 in 11..14 -> many
            mod10 == 1 -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }

    /** «3 позиции» / «5 позиций». */
    fun positions(n: Int): String =
        "$n " + plural(n, "позиция", "позиции", "позиций")
}
