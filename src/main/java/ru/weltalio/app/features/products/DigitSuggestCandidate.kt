/*
 * Holds one suggested number with its cross numbers, producer, confirmation count and optional
 * price, motor flag and source, mapped to and from JSON.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode to empty, zero or null rather
 * than failing.
 */
@Serializable
data class DigitSuggestCandidate(
    val number: String = "",
    @SerialName("cross_numbers") val crossNumbers: List<String> = emptyList(),
    val producer: String = "",
    val confirmations: Int = 0,
    @SerialName("price_typical") val priceTypical: String? = null,
    @SerialName("motor_ok") val motorOk: Boolean? = null,
    @SerialName("src") val source: DigitSuggestSource? = null,
)
