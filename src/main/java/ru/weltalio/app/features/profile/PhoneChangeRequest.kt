/*
 * Models a phone change request decoded from JSON; snake_case keys map to fields, and absent keys
 * take defaults.
 */
package ru.weltalio.app.features.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Заявка на смену телефона. */
@Serializable
data class PhoneChangeRequest(
    val id: Int = 0,
    @SerialName("old_phone") val oldPhone: String = "",
    @SerialName("new_phone") val newPhone: String = "",
    val status: String = "",
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("created_at") val createdAt: String? = null,
) {
    /**
     * True only for the exact lowercase status string "pending".
     */
    val isPending: Boolean get() = status == "pending"

    /**
     * Known statuses map to Russian labels; any other value is shown unchanged.
     */
    val statusLabel: String get() = when (status) {
        "pending" -> "На рассмотрении"
        "approved" -> "Одобрена"
        "rejected" -> "Отклонена"
        "cancelled" -> "Отменена"
        else -> status
    }
}
