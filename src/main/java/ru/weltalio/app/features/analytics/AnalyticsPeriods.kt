/*
 * Turns the analytics screen's period keys into date bounds and display labels. rangeFor maps a
 * key, custom bounds and a month offset to yyyy-MM-dd strings, with today, the last seven days and
 * whole calendar months computed in Moscow time. isoFromMillis is the one helper that formats in
 * UTC.
 */
package ru.weltalio.app.features.analytics

private const val CUSTOM = "custom"

internal val AnalyticsTabs = listOf(
    "money" to "Деньги",
    "calls" to "Звонки",
)

internal val Periods = listOf(
    "today" to "Сегодня",
    "week" to "7 дней",
    "month" to "Месяц",
)

/**
 * Swaps an ISO yyyy-MM-dd string into dd.MM by taking fixed character positions; anything shorter
 * than ten characters is returned unchanged.
 */
internal fun dayLabel(iso: String): String =
    if (iso.length >= 10) "${iso.substring(8, 10)}.${iso.substring(5, 7)}" else iso

/**
 * Uses UTC rather than Moscow time, matching the UTC parsing in the screen's date dialog, so a
 * picked day round-trips unchanged.
 */
internal fun isoFromMillis(ms: Long): String {
    val f = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
    f.timeZone = java.util.TimeZone.getTimeZone("UTC")
    return f.format(java.util.Date(ms))
}

internal val MoscowTz = java.util.TimeZone.getTimeZone("Europe/Moscow")

// Calendar day in Moscow time, daysAgo days before today.
internal fun isoDay(daysAgo: Int): String {
    val cal = java.util.Calendar.getInstance(MoscowTz)
    cal.add(java.util.Calendar.DAY_OF_YEAR, -daysAgo)
    val f = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
    f.timeZone = MoscowTz
    return f.format(cal.time)
}

// monthOffset: 0 = current calendar month, -1 = previous, etc.
internal fun monthRange(monthOffset: Int): Pair<String, String> {
    val f = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
    f.timeZone = MoscowTz
    val cal = java.util.Calendar.getInstance(MoscowTz)
    // Moving to day 1 before shifting months makes the start of the range the first day of the
    // target month.
    cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
    cal.add(java.util.Calendar.MONTH, monthOffset)
    val from = f.format(cal.time)
    // getActualMaximum gives the target month's own length, so the end bound is its last day,
    // anywhere from 28 to 31.
    cal.set(java.util.Calendar.DAY_OF_MONTH, cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH))
    return from to f.format(cal.time)
}

internal fun monthLabel(monthOffset: Int): String {
    val cal = java.util.Calendar.getInstance(MoscowTz)
    cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
    cal.add(java.util.Calendar.MONTH, monthOffset)
    // LLLL gives the standalone Russian month name, and the first letter is capitalised after
    // formatting.
    val f = java.text.SimpleDateFormat("LLLL yyyy", java.util.Locale("ru"))
    f.timeZone = MoscowTz
    return f.format(cal.time).replaceFirstChar { it.uppercase() }
}

/**
 * Week is isoDay(6) through isoDay(0), seven days including today. Only "month" uses monthOffset,
 * and an unknown key yields two nulls.
 */
internal fun rangeFor(period: String, customStart: String, customEnd: String, monthOffset: Int): Pair<String?, String?> = when (period) {
    "today" -> isoDay(0) to isoDay(0)
    "week" -> isoDay(6) to isoDay(0)
    "month" -> monthRange(monthOffset)
    // Custom range: a blank bound becomes null.
    CUSTOM -> customStart.takeIf { it.isNotBlank() } to customEnd.takeIf { it.isNotBlank() }
    else -> null to null
}
