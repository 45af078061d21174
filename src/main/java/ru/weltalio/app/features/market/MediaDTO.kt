/*
 * Serializable media record; missing url, kind and sort_order fields fall back to null, photo and
 * 0.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaDTO(
    val id: Int,
    val url: String? = null,
    val kind: String = "photo",         // "photo" | "video"
    @SerialName("sort_order") val sortOrder: Int = 0,
) { val isVideo get() = kind == "video" }
