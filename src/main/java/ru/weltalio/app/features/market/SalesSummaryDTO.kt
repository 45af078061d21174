/*
 * Sales count and total as a kotlinx-serializable value, with the total stored as text.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to their defaults, 0 and "0".
 */
@Serializable
data class SalesSummaryDTO(
    val count: Int = 0,
    val total: String = "0"
)
