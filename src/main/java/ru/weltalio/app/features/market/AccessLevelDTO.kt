/*
 * Describes an access level for serialization: only id is required, while name, member companies
 * and the listing and product counts are optional.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults: an empty name, no members and zero counts.
 */
@Serializable
data class AccessLevelDTO(
    val id: Int,
    val name: String = "",
    val members: List<LevelCompanyDTO> = emptyList(),
    @SerialName("listings_count") val listingsCount: Int = 0,
    @SerialName("products_count") val productsCount: Int = 0
)
