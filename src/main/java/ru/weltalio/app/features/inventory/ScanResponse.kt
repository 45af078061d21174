/*
 * Holds a decoded scan result, where the JSON key expected_total maps to expectedTotal and any
 * missing field takes its default.
 */
package ru.weltalio.app.features.inventory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScanResponse(
    val result: String = "",
    val counted: Int = 0,
    @SerialName("expected_total") val expectedTotal: Int = 0,
    val product: InventoryProductBrief = InventoryProductBrief(),
)
