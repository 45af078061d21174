/*
 * Holds one sale record that kotlinx.serialization can decode from or encode to JSON, using
 * snake_case key names.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; a missing text field decodes as an empty string, and a missing optional
 * field decodes as null.
 */
@Serializable
data class SaleDTO(
    val id: Int,
    val title: String = "",
    val brand: String = "",
    val model: String = "",
    val year: Int? = null,
    val price: String? = null,
    @SerialName("sold_date") val soldDate: String? = null,
    val supply: Int? = null,
    @SerialName("supply_name") val supplyName: String? = null,
    val customer: String = "",
    @SerialName("customer_phone") val customerPhone: String = "",
    val photo: String? = null,
)
