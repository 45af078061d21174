/*
 * Serializable hold state read from held_by_me and held_by; missing fields fall back to defaults.
 */
package ru.weltalio.app.features.deals

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class HoldDTO(
    @SerialName("held_by_me") val heldByMe: Boolean = false,
    @SerialName("held_by") val heldBy: String = "",
)
