/*
 * Holds one support-chat message decoded with kotlinx.serialization, where absent optional fields
 * take their defaults and the created_at key fills createdAt.
 */
package ru.weltalio.app.features.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportMessageDto(
    val id: Int,
    val body: String = "",
    /** company — наше сообщение, operator — ответ поддержки. */
    val side: String = "company",
    val author: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val attachments: List<SupportAttachmentDto> = emptyList(),
) {
    /**
     * Only the exact value "operator" gives true, so the default "company" and any other side
     * count as our own message.
     */
    val fromSupport: Boolean get() = side == "operator"
}
