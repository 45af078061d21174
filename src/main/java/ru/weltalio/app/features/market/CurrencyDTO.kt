package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

/**
 * Currency entry: code, display symbol and name.
 */
@Serializable
data class CurrencyDTO(
    val code: String = "",
    val symbol: String = "",
    val name: String = "",
)
