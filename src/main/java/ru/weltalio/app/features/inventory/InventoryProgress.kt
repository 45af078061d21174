/*
 * Holds an inventory count's progress for kotlinx.serialization, mapping snake_case JSON keys onto
 * these properties.
 */
package ru.weltalio.app.features.inventory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking any key still decodes, leaving that count at zero
 * or that list empty.
 */
@Serializable
data class InventoryProgress(
    @SerialName("expected_total") val expectedTotal: Int = 0,
    val counted: Int = 0,
    @SerialName("unexpected_count") val unexpectedCount: Int = 0,
    @SerialName("missing_count") val missingCount: Int = 0,
    val recent: List<InventoryProductBrief> = emptyList(),
    @SerialName("unexpected_items") val unexpectedItems: List<InventoryProductBrief> = emptyList()
)
