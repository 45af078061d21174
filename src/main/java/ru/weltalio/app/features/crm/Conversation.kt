package ru.weltalio.app.features.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Строка списка CRM. */
@Serializable
data class Conversation(
    val id: Int,
    val channel: String = "",
    val account: String = "",
    @SerialName("contact_name") val contactName: String = "",
    @SerialName("contact_phone") val contactPhone: String = "",
    val subject: String = "",
    val category: String = "",
    @SerialName("last_text") val lastText: String = "",
    @SerialName("last_at") val lastAt: String? = null,
    val unread: Boolean = false,
    val important: Boolean = false,
    val pinned: Boolean = false,
    val awaiting: Boolean = false,
    val assignee: Int? = null,
    @SerialName("assignee_name") val assigneeName: String = "",
    val listing: CrmListing? = null,
    /** A mail dialog's mail thread (its key in `/crm/mail/…`). */
    @SerialName("thread_key") val threadKey: String = "",
)
