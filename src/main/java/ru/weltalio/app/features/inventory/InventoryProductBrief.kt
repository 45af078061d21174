/*
 * Carries a short product summary that kotlinx.serialization can decode and encode.
 */
package ru.weltalio.app.features.inventory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes; productNumber maps to the
 * product_number key.
 */
@Serializable
data class InventoryProductBrief(
    val id: Int = 0,
    @SerialName("product_number") val productNumber: String = "",
    val name: String = "",
    val shelf: String = "",
    val thumb: String = "",
)
