/*
 * Holds one supply entry decoded by kotlinx.serialization, reading arrival_date into arrivalDate.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id has no default, so decoding fails without it; other properties fall back.
 */
@Serializable
data class FacetSupply(
    val id: Int,
    val name: String = "",
    val container: String = "",
    @SerialName("arrival_date") val arrivalDate: String? = null,
    val count: Int = 0,
)
