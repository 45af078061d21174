package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Витрина курсов продавца.
 */
@Serializable
data class ShowcaseRatesDTO(
    val seller: String = "",
    @SerialName("seller_name") val sellerName: String = "",
    val currencies: List<ShowcaseRateItemDTO> = emptyList(),
)
