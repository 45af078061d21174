/*
 * Holds one product listing as a kotlinx-serializable record, mapping snake_case JSON keys such as
 * image_url to Kotlin properties.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; any other missing key takes its default. Under default Json
 * settings, an explicit null for a non-nullable field like title fails decoding rather than
 * falling back.
 */
@Serializable
data class MyProductDTO(
    val id: Int,
    val kind: String = "product",
    val title: String = "",
    val description: String = "",
    val price: String? = null,
    @SerialName("price_currency") val priceCurrency: String = "RUB",
    val quantity: Int = 0,
    @SerialName("image_url") val imageUrl: String? = null,
    val status: String = "",
    @SerialName("is_blocked") val isBlocked: Boolean = false,
    @SerialName("sold_date") val soldDate: String? = null,
    @SerialName("sold_to_name") val soldToName: String? = null,
    @SerialName("buyer_name") val buyerName: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
