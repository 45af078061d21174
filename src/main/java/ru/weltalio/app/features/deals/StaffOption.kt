package ru.weltalio.app.features.deals

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required in JSON; missing keys take defaults, so title may show user id 0.
 */
@Serializable
data class StaffOption(
    val id: Int,
    @SerialName("user_id") val userId: Int = 0,
    @SerialName("full_name") val fullName: String = "",
    val phone: String = ""
) {
    // Display name: trimmed full name, else phone, else a generic label with the user id
    val title: String get() = fullName.trim().ifEmpty { phone.ifEmpty { "Сотрудник $userId" } }
}
