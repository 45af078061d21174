/*
 * Serializable wrapper for product movement rows; an absent list decodes as empty.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.Serializable

@Serializable
data class ProductMovementResponse(
    val rows: List<ProductMovementRow> = emptyList(),
)
