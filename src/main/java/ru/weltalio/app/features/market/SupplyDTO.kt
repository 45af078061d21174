/*
 * Serializable supply record where only id is required when decoding; date defaults to null, the
 * other fields to empty or zero, and two snake_case keys map to camelCase properties through
 * SerialName.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupplyDTO(
    val id:             Int,
    val name:           String  = "",
    val date:           String? = null,
    val notes:          String  = "",
    @SerialName("created_at")
    val createdAt:      String  = "",
    @SerialName("listings_count")
    val listingsCount:  Int     = 0,
    /** Код места (japan/korea/transit/moscow), подпись — [MarketParityApi.supplyLocationLabel]. */
    val location:       String  = "",
)
