package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Одна позиция витрины. price — цена строкой или null. */
@Serializable
data class ShowcaseProductDTO(
    val id: Int,
    val kind: String = "product",
    val title: String = "",
    val description: String = "",
    val price: String? = null,
    @SerialName("price_currency") val priceCurrency: String = "RUB",
    val quantity: Int = 0,
    val status: String = "",
    /** URL картинки либо null. */
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val seller: PartyDTO = PartyDTO(),
    @SerialName("is_own") val isOwn: Boolean = false,
)
