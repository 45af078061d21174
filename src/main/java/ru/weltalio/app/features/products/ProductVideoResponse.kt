/*
 * Holds a product video URL read from JSON video_url, empty when absent.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductVideoResponse(
    @SerialName("video_url") val videoUrl: String = "",
)
