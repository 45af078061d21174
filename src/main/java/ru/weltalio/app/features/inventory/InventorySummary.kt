/*
 * Carries an inventory check result: expected and counted totals, plus the missing and unexpected
 * products.
 */
package ru.weltalio.app.features.inventory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys decode as zero or empty.
 */
@Serializable
data class InventorySummary(
    @SerialName("expected_total") val expectedTotal: Int = 0,
    @SerialName("counted_total") val countedTotal: Int = 0,
    @SerialName("missing_count") val missingCount: Int = 0,
    @SerialName("unexpected_count") val unexpectedCount: Int = 0,
    val missing: List<InventoryProductBrief> = emptyList(),
    val unexpected: List<InventoryProductBrief> = emptyList(),
)
