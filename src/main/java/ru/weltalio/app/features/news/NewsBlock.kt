/*
 * Holds one news content block decoded from JSON; every field has a default, so any of them may be
 * absent from the input.
 */
package ru.weltalio.app.features.news

import kotlinx.serialization.Serializable
import ru.weltalio.app.core.ApiConfig

@Serializable
data class NewsBlock(
    val kind: String = "text",
    val text: String = "",
    val images: List<String> = emptyList(),
) {
    /**
     * True only for the exact, case-sensitive kind "image".
     */
    val isImage: Boolean get() = kind == "image"
    /** Резолвит пути в абсолютные URL медиасервиса. */
    val resolvedImageUrls: List<String>
        get() = images.mapNotNull { ApiConfig.mediaUrl(it) }
}
