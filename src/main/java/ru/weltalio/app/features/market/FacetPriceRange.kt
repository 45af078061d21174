/*
 * Serializable price bounds kept as nullable text, null when a bound is absent.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class FacetPriceRange(
    val min: String? = null,
    val max: String? = null,
)
