/*
 * Serializable reserved-kit record in which only listing must be present; title and price fall
 * back to defaults.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class ReservedKitDTO(
    val listing: Int,
    val title: String = "",
    val price: String? = null,
)
