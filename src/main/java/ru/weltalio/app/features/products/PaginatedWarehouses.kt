/*
 * Decodes a Warehouse results list, which is empty when the field is absent.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.Serializable

@Serializable
data class PaginatedWarehouses(val results: List<Warehouse> = emptyList())
