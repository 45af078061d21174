/*
 * Holds one support ticket decoded by kotlinx.serialization from snake_case JSON keys, where most
 * absent fields take defaults and a few stay nullable.
 */
package ru.weltalio.app.features.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails when it is absent, while a null messages list means no
 * messages were sent, unlike an empty one.
 */
@Serializable
data class SupportTicketDto(
    val id: Int,
    val number: Int = 0,
    val title: String = "",
    val category: String = "question",
    val status: String = "new",
    @SerialName("company_name") val companyName: String = "",
    @SerialName("creator_name") val creatorName: String = "",
    @SerialName("creator_department") val creatorDepartment: String = "",
    @SerialName("creator_position") val creatorPosition: String = "",
    @SerialName("task_text") val taskText: String = "",
    @SerialName("task_author_name") val taskAuthorName: String = "",
    @SerialName("task_created_at") val taskCreatedAt: String? = null,
    @SerialName("assigned_name") val assignedName: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("last_message_id") val lastMessageId: Int? = null,
    val unread: Boolean = false,
    val messages: List<SupportMessageDto>? = null,
    @SerialName("has_older") val hasOlder: Boolean? = null,
) {
    /**
     * Derived on each read and not serialized, since it has no backing field; only the exact
     * status "resolved" gives true, so "new" gives false.
     */
    val closed: Boolean get() = status == "resolved"
}
