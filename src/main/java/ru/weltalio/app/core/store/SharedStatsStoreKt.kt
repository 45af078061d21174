/*
 * Formats numbers with thousand groups separated by spaces and a comma before the fraction.
 */
@file:JvmName("SharedStatsStoreKt")

package ru.weltalio.app.core.store

import kotlin.math.abs
import kotlin.math.pow

/** «125 470,50» — группы по 3 через пробел, дробь через запятую. */
fun formatGrouped(value: Double, fractionDigits: Int = 0): String {
    val negative = value < 0
    val abs = abs(value)
    val whole = abs.toLong()
    val frac = abs - whole
    // For 125470 this goes reversed "074521", chunked "074 521", then reversed back to "125 470".
    val groupedInt = whole.toString().reversed().chunked(3).joinToString(" ").reversed()
    val frac_str = if (fractionDigits > 0) {
        // The fraction is truncated, not rounded, so 0.507 with 2 digits gives ",50".
        val scaled = (frac * 10.0.pow(fractionDigits)).toLong()
        "," + scaled.toString().padStart(fractionDigits, '0')
    } else ""
    // The sign is U+2212, not a hyphen.
    return (if (negative) "−" else "") + groupedInt + frac_str
}

/** Денежная строка целиком: «125 470 ₽». */
fun moneyDisplay(raw: String?, currencySymbol: String = "₽"): String =
    formatGrouped(raw?.toDoubleOrNull() ?: 0.0, fractionDigits = 0) + " " + currencySymbol
