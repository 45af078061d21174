/*
 * Serializable name and count pair whose defaults fill in fields absent when decoding.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class FacetNameCount(
    val name: String = "",
    val count: Int = 0,
)
