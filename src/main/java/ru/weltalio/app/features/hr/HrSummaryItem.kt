package ru.weltalio.app.features.hr

/**
 * Alert stays false unless a caller sets it.
 */
internal data class HrSummaryItem(
    val value: String,
    val label: String,
    val alert: Boolean = false,
)
