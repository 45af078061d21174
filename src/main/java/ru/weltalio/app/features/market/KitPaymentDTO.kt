/*
 * Holds one payment record tied to a listing, read and written through kotlinx serialization, with
 * amounts, rate and date kept as text.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails without it, while other missing keys fall back, such
 * as rate to "1" and currency to "RUB".
 */
@Serializable
data class KitPaymentDTO(
    val id: Int,
    val listing: Int = 0,
    @SerialName("listing_title") val listingTitle: String = "",
    val date: String = "",
    val amount: String = "0",
    val currency: String = "RUB",
    val rate: String = "1",
    @SerialName("amount_rub") val amountRub: String = "0",
    val comment: String = "",
    @SerialName("created_by_name") val createdByName: String = "",
)
