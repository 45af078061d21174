/*
 * Decodes one page of ProductList results; absent fields fall back to defaults.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.Serializable

@Serializable
data class PaginatedProducts(
    val count: Int = 0,
    val next: String? = null,
    val results: List<ProductList> = emptyList()
)
