/*
 * Serializable count plus list of ProductList items; absent fields decode to zero and empty list.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.Serializable

@Serializable
data class SameProducts(
    val count: Int = 0,
    val products: List<ProductList> = emptyList(),
)
