/*
 * Describes one market listing as decoded from JSON with kotlinx.serialization, carrying vehicle
 * details, moderation and showcase flags, buyer and sale data, pending orders and a cost
 * breakdown.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyListingDTO(
    val id: Int,
    val supply: Int? = null,
    @SerialName("supply_name") val supplyName: String? = null,
    val title: String = "",
    val brand: String = "",
    val model: String = "",
    val year: Int? = null,
    val mileage: Int? = null,
    val vin: String = "",
    val engine: String = "",
    val description: String = "",
    val price: String? = null,
    val status: String = "",
    @SerialName("showcase_hidden") val showcaseHidden: Boolean = false,
    @SerialName("is_blocked") val isBlocked: Boolean = false,
    @SerialName("blocked_reason") val blockedReason: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val photos: List<MediaDTO> = emptyList(),
    @SerialName("orders_pending") val ordersPending: Int = 0,
    @SerialName("sold_to_name") val soldToName: String? = null,
    @SerialName("purchase_date") val purchaseDate: String? = null,

    @SerialName("japan_auction_price") val japanAuctionPrice: String? = null,
    @SerialName("japan_auction_currency") val japanAuctionCurrency: String = "JPY",
    @SerialName("japan_total_price") val japanTotalPrice: String? = null,
    @SerialName("japan_total_currency") val japanTotalCurrency: String = "JPY",
    @SerialName("delivery_moscow") val deliveryMoscow: String? = null,
    @SerialName("delivery_currency") val deliveryCurrency: String = "RUB",
    @SerialName("expenses_moscow") val expensesMoscow: String? = null,
    @SerialName("expenses_currency") val expensesCurrency: String = "RUB",
    @SerialName("commission_percent") val commissionPercent: String? = null,
    @SerialName("price_is_manual") val priceIsManual: Boolean = false,
    @SerialName("manual_price") val manualPrice: String? = null,
    @SerialName("manual_price_currency") val manualPriceCurrency: String = "RUB",
    @SerialName("access_level") val accessLevel: Int? = null,
    @SerialName("access_level_name") val accessLevelName: String? = null,
    @SerialName("sold_date") val soldDate: String? = null,
    @SerialName("buyer_name") val buyerName: String = "",
)
