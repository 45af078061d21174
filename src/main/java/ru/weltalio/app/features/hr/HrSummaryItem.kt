package ru.weltalio.app.features.hr

/**
 * Visible only in this file; alert stays false unless a caller sets it.
 */
private data class HrSummaryItem(
    val value: String,
    val label: String,
    val alert: Boolean = false,
)
