package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сообщение чата заказа; вложение — image | video | file. */
@Serializable
data class MarketMessageDTO(
    val id: Int,
    val order: Int = 0,
    val text: String = "",
    @SerialName("is_mine") val isMine: Boolean = false,
    @SerialName("sender_name") val senderName: String = "",
    @SerialName("attachment_url") val attachmentUrl: String? = null,
    @SerialName("attachment_kind") val attachmentKind: String = "",
    @SerialName("attachment_name") val attachmentName: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("is_read") val isRead: Boolean = false,
)
