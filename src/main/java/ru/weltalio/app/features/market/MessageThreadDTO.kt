package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Список диалогов пользователя.
@Serializable
data class MessageThreadDTO(
    val order: Int,
    @SerialName("order_number") val orderNumber: String = "",
    @SerialName("listing_title") val listingTitle: String = "",
    val status: String = "",
    @SerialName("my_role") val myRole: String = "",
    @SerialName("party_name") val partyName: String = "",
    @SerialName("party_city") val partyCity: String = "",
    @SerialName("last_text") val lastText: String = "",
    @SerialName("last_at") val lastAt: String? = null,
    @SerialName("last_mine") val lastMine: Boolean = false,
    val unread: Int = 0
)
