/*
 * Serializable rate payload: a base code, several string-valued maps and a currency list.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class RatesDTO(
    val base: String = "RUB",
    val rates: Map<String, String> = emptyMap(),
    val cbr: Map<String, String> = emptyMap(),
    val custom: Map<String, String> = emptyMap(),
    val currencies: List<CurrencyDTO> = emptyList(),
)
