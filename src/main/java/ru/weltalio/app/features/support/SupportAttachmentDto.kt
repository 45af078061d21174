/*
 * Decodes a support attachment; absent name, size or content type default to empty or zero.
 */
package ru.weltalio.app.features.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportAttachmentDto(
    val id: Int,
    val name: String = "",
    val size: Long = 0,
    @SerialName("content_type") val contentType: String = "",
) {
    /**
     * Case-sensitive prefix check, so "IMAGE/png" is not counted as an image.
     */
    val isImage: Boolean get() = contentType.startsWith("image/")
}
