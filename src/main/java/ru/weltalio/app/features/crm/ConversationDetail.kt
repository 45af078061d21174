package ru.weltalio.app.features.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Детали беседы с полным списком сообщений.
 */
@Serializable
data class ConversationDetail(
    val id: Int,
    val channel: String = "",
    @SerialName("contact_name") val contactName: String = "",
    @SerialName("contact_phone") val contactPhone: String = "",
    val subject: String = "",
    val category: String = "",
    val important: Boolean = false,
    val pinned: Boolean = false,
    val awaiting: Boolean = false,
    val priority: String = "",
    val assignee: Int? = null,
    @SerialName("assignee_name") val assigneeName: String = "",
    val product: Int? = null,
    @SerialName("product_number") val productNumber: String = "",
    @SerialName("product_name") val productName: String = "",
    val deal: Int? = null,
    @SerialName("deal_number") val dealNumber: String = "",
    val messages: List<CrmMessage> = emptyList(),
)
