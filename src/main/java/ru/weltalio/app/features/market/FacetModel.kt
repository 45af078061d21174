/*
 * Serializable name, brand and count record whose defaults let absent fields decode as empty or
 * zero.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class FacetModel(
    val name: String = "",
    val brand: String = "",
    val count: Int = 0,
)
