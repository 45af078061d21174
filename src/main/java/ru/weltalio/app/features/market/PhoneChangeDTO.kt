/*
 * Serializable record pairing an old and new phone string with status, reject reason and creation
 * time, using snake_case keys.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only id; each other field becomes an empty string when its key is missing.
 */
@Serializable
data class PhoneChangeDTO(
    val id: Int,
    @SerialName("old_phone") val oldPhone: String = "",
    @SerialName("new_phone") val newPhone: String = "",
    val status: String = "",
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
