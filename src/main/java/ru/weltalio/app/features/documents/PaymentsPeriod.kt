package ru.weltalio.app.features.documents

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Период обзора «Движение средств»: набор готовых периодов и свой диапазон
 * дат [Custom]. Даёт границы периода, параметр запроса [cfDate] и подписи для
 * меню, чипа и итога.
 */
sealed class PaymentsPeriod {
    data object Today : PaymentsPeriod()
    /**
     * Week spans seven calendar days including now: day 27 gives 21 to 27.
     */
    data object Week : PaymentsPeriod()
    data object Month : PaymentsPeriod()
    data object LastMonth : PaymentsPeriod()
    data object Year : PaymentsPeriod()
    /**
     * All shares Year's bounds in dates(), but cfDate() sends null for it.
     */
    data object All : PaymentsPeriod()
    data class Custom(val from: LocalDate, val to: LocalDate) : PaymentsPeriod()

    /**
     * Границы периода. [Custom] несёт свои даты; все остальные считаются от
     * опорной даты [now] (по умолчанию сегодня). [Year] и [All] дают диапазон
     * от начала года [now] до [now].
     */
    fun dates(now: LocalDate = LocalDate.now()): Pair<LocalDate, LocalDate> = when (this) {
        is Today -> now to now
        is Week -> now.minusDays(6) to now
        is Month -> now.withDayOfMonth(1) to now
        is LastMonth -> {
            // YearMonth takes the month step, so the end is the real last day of the previous
            // month: from March 31 it gives February 1 to February 28 or 29.
            val last = YearMonth.from(now).minusMonths(1)
            last.atDay(1) to last.atEndOfMonth()
        }
        is Year, is All -> now.withDayOfYear(1) to now
        is Custom -> from to to
    }

    /**
     * Параметр [cfDate] для запроса: `YYYY-MM-DD` = сегодня (Today),
     * `YYYY-MM` = месяц (Month/LastMonth), `YYYY` = год (Year),
     * `YYYY-MM-DD..YYYY-MM-DD` = диапазон (Week/Custom), `null` = весь период (All).
     * Все даты считаются от [now].
     */
    fun cfDate(now: LocalDate = LocalDate.now()): String? = when (this) {
        is Today -> now.toString()
        is Month -> YearMonth.from(now).toString()
        is LastMonth -> YearMonth.from(now).minusMonths(1).toString()
        is Year -> now.year.toString()
        is All -> null
        is Week, is Custom -> dates(now).let { (f, t) -> "${f}..${t}" }
    }

    /**
     * Короткий ярлык активного периода для самой чип-кнопки: месяц — имя месяца
     * с заглавной буквы («Май»/«Июнь», от [now]); год — от [now]; свой период —
     * диапазон дат.
     */
    fun chipTitle(now: LocalDate = LocalDate.now()): String = when (this) {
        is Today -> "Сегодня"
        is Week -> "7 дней"
        is Month -> now.format(MONTH_NAME).replaceFirstChar { it.uppercase() }
        is LastMonth -> now.minusMonths(1).format(MONTH_NAME).replaceFirstChar { it.uppercase() }
        is Year -> now.year.toString()
        is All -> "Всё время"
        is Custom -> span(from, to, now)
    }

    /**
     * Русский пункт выпадающего меню по периоду.
     */
    val menuTitle: String
        get() = when (this) {
            is Today -> "Сегодня"
            is Week -> "Последние 7 дней"
            is Month -> "Этот месяц"
            is LastMonth -> "Прошлый месяц"
            is Year -> "Этот год"
            is All -> "Всё время"
            is Custom -> "Свой период…"
        }

    /**
     * Подпись периода для итога под чипом: «за сегодня» / «за 7 дней» /
     * «за июнь» / «за 2026 год» / «за всё время» / «за 21–27 мая».
     */
    fun caption(now: LocalDate = LocalDate.now()): String = when (this) {
        is Today -> "за сегодня"
        is Week -> "за 7 дней"
        is Month, is LastMonth -> "за ${chipTitle(now).lowercase()}"
        is Year -> "за ${chipTitle(now)} год"
        is All -> "за всё время"
        is Custom -> "за ${chipTitle(now)}"
    }

    private fun span(from: LocalDate, to: LocalDate, now: LocalDate): String = when {
        from == to -> from.format(DAY_MONTH)
        // Inside the current year the year is dropped. A range within one month names the month
        // once, as «21–27 мая». Otherwise both ends carry a short month name.
        from.year == now.year && to.year == now.year ->
            if (YearMonth.from(from) == YearMonth.from(to)) "${from.dayOfMonth}–${to.format(DAY_MONTH)}"
            else "${from.format(DAY_MONTH_SHORT)} – ${to.format(DAY_MONTH_SHORT)}"
        else -> "${from.format(NUMERIC)}–${to.format(NUMERIC)}"
    }

    companion object {
        /**
         * Custom is left out because it needs its own dates. A new list is built on every read.
         */
        val presets: List<PaymentsPeriod>
            get() = listOf(Today, Week, Month, LastMonth, Year, All)

        private val RU: Locale = Locale.forLanguageTag("ru")
        /**
         * LLLL is the standalone month form, the nominative «июнь» used in chip titles, while MMMM
         * in DAY_MONTH gives the genitive «мая» that follows a day number.
         */
        private val MONTH_NAME: DateTimeFormatter = DateTimeFormatter.ofPattern("LLLL", RU) // «июнь»
        private val DAY_MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM", RU) // «21 мая»
        private val DAY_MONTH_SHORT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", RU)
        /**
         * Two-digit years, used only when a range leaves the current year.
         */
        private val NUMERIC: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yy", RU) // «21.05.26»
    }
}
