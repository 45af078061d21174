package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Одна валюта в витрине курсов продавца.
 */
@Serializable
data class ShowcaseRateItemDTO(
    val code: String = "",
    val symbol: String = "",
    val name: String = "",
    val rate: String = "",
    @SerialName("per_usd") val perUsd: String? = null,
    @SerialName("is_custom") val isCustom: Boolean = false,
)
