/*
 * Holds one seller entry decoded by kotlinx.serialization, reading avatar_url into avatarUrl.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode to empty or zero values.
 */
@Serializable
data class FacetSeller(
    val slug: String = "",
    val name: String = "",
    val about: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val count: Int = 0,
)
