/*
 * Holds one market order decoded with kotlinx.serialization, with snake_case JSON keys mapped to
 * camelCase properties through SerialName.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails without it, while any other absent key falls back to
 * empty values; priceAtOrder alone defaults to null rather than an empty string.
 */
@Serializable
data class OrderDTO(
    val id: Int,
    val number: String = "",
    val listing: Int = 0,
    @SerialName("listing_title") val listingTitle: String = "",
    @SerialName("listing_photos") val listingPhotos: List<MediaDTO> = emptyList(),
    val status: String = "",
    @SerialName("price_at_order") val priceAtOrder: String? = null,
    @SerialName("buyer_comment") val buyerComment: String = "",
    @SerialName("cancelled_by") val cancelledBy: String = "",
    @SerialName("cancel_reason") val cancelReason: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("my_role") val myRole: String = "",
    val counterparty: PartyDTO = PartyDTO(),
    val events: List<OrderEventDTO> = emptyList(),
)
