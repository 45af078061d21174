/*
 * Holds one decoded page of inventories, and any field missing from the input falls back to zero,
 * null or an empty list.
 */
package ru.weltalio.app.features.inventory

import kotlinx.serialization.Serializable

@Serializable
data class PaginatedInventories(
    val count: Int = 0,
    val next: String? = null,
    val results: List<InventoryDTO> = emptyList(),
)
