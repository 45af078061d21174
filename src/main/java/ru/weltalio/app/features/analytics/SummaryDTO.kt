/*
 * Holds an analytics summary of stock, deals in work and donors, decoded with
 * kotlinx.serialization, where money amounts are strings.
 */
package ru.weltalio.app.features.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode to zero counts, "0" totals and null costs.
 */
@Serializable
data class SummaryDTO(
    val stock: Stock = Stock(),
    @SerialName("deals_in_work") val dealsInWork: DealsInWork = DealsInWork(),
    val donors: Donors = Donors(),
) {
    /**
     * Unlike totalRetail, totalCost has no "0" fallback and stays null when absent.
     */
    @Serializable data class Stock(
        @SerialName("total_items") val totalItems: Int = 0,
        @SerialName("total_retail") val totalRetail: String = "0",
        @SerialName("total_cost") val totalCost: String? = null,
    )
    @Serializable data class DealsInWork(
        val count: Int = 0,
        val total: String = "0",
        val paid: String = "0",
    )
    @Serializable data class Donors(
        val count: Int = 0,
        @SerialName("total_cost") val totalCost: String? = null,
    )
}
