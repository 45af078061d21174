/*
 * Holds one vehicle listing decoded from JSON with kotlinx.serialization, with snake_case keys
 * mapped through SerialName. Only id is required, and every other missing key decodes to its
 * default.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Prices stay as strings and are not parsed. priceCurrency is "RUB" when the key is missing, and
 * supply is an Int id kept apart from its name and location labels.
 */
@Serializable
data class ShowcaseListingDTO(
    val id: Int,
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
    @SerialName("created_at") val createdAt: String = "",
    val photos: List<MediaDTO> = emptyList(),
    val seller: PartyDTO = PartyDTO(),
    @SerialName("is_own") val isOwn: Boolean = false,
    @SerialName("is_reserved") val isReserved: Boolean = false,
    @SerialName("price_display") val priceDisplay: String? = null,
    @SerialName("price_currency") val priceCurrency: String = "RUB",
    @SerialName("price_on_request") val priceOnRequest: Boolean = false,
    val number: String = "",
    val supply: Int? = null,
    @SerialName("supply_name") val supplyName: String = "",
    @SerialName("supply_location") val supplyLocation: String = "",
    @SerialName("supply_location_label") val supplyLocationLabel: String = "",
    val container: String = "",
    @SerialName("arrival_date") val arrivalDate: String? = null,
    @SerialName("departure_date") val departureDate: String? = null
) {
    /**
     * Uses priceDisplay and falls back to price only when priceDisplay is null, so an empty
     * priceDisplay still wins. For example, a null priceDisplay with price "1500000" gives
     * "1500000", and both null gives null.
     */
    val displayAmount: String? get() = priceDisplay ?: price
}
