/*
 * Serializable HR history totals, with snake_case keys mapped to the late and incomplete day
 * counts.
 */
package ru.weltalio.app.features.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to their zero defaults.
 */
@Serializable
data class HrHistoryTotals(
    val days: Int = 0,
    val hours: Double = 0.0,
    @SerialName("late_days") val lateDays: Int = 0,
    @SerialName("incomplete_days") val incompleteDays: Int = 0,
)
