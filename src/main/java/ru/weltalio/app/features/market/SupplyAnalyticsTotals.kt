/*
 * Serializable counts plus three amounts kept as strings; every field defaults to zero, so keys
 * missing from the input still decode.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class SupplyAnalyticsTotals(
    val total:   Int    = 0,
    val sold:    Int    = 0,
    val unsold:  Int    = 0,
    val revenue: String = "0",
    val cost:    String = "0",
    val margin:  String = "0"
)
