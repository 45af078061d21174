/*
 * Holds a month string, a day list and totals; defaults let absent JSON keys still decode.
 */
package ru.weltalio.app.features.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrHistory(
    val month: String = "",
    val days: List<HrHistoryDay> = emptyList(),
    val totals: HrHistoryTotals = HrHistoryTotals(),
)
