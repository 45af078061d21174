package ru.weltalio.app.features.deals

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The period from the toolbar; [range] gives the cf.date filter value, or null for all time. */
enum class DealsPeriod(val title: String) {
    ALL("Всё время"), TODAY("Сегодня"), WEEK("Неделя"), MONTH("Месяц");

    fun range(): String? = run {
        // Uses the device's default time zone.
        val today = LocalDate.now()
        fun iso(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        fun mon(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("yyyy-MM"))
        when (this) {
            ALL -> null
            TODAY -> iso(today)
            // Six days back plus today gives a seven-day range that includes both ends.
            WEEK -> "${iso(today.minusDays(6))}..${iso(today)}"
            // Month is sent without a day, as year-month only.
            MONTH -> mon(today)
        }
    }
}
