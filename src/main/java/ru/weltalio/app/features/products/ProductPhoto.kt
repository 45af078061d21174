package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One photo in product gallery.
 */
@Serializable
data class ProductPhoto(
    val id: Int,
    val product: Int = 0,
    val image: String? = null,
    val url: String? = null,
    @SerialName("effective_url")
    val effectiveUrl: String = "",
    @SerialName("thumbnail_url")
    val thumbnailUrl: String = "",
    @SerialName("sort_order")
    val sortOrder: Int? = null,
)
