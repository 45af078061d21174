/*
 * Serializable holder for supply analytics rows and totals; absent fields decode to an empty list
 * and default totals.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class SupplyAnalyticsDTO(
    val supplies: List<SupplyAnalyticsRow> = emptyList(),
    val totals: SupplyAnalyticsTotals = SupplyAnalyticsTotals()
)
