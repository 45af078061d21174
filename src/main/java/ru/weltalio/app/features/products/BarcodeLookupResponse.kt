package ru.weltalio.app.features.products

import kotlinx.serialization.Serializable

/**
 * Decoded body of `GET /products/by-barcode/`.
 *
 * `kind` tells what was found ("product", or "not_found" by default);
 * `products` carries the matched products.
 */
@Serializable
data class BarcodeLookupResponse(
    val kind: String = "not_found",
    val products: List<ProductList> = emptyList(),
)
