package ru.weltalio.app.features.sessions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сессия входа в аккаунт. */
@Serializable
data class LoginSessionDto(
    val sid: String,
    val device: String,
    val app: String = "web",
    @SerialName("ip_address") val ipAddress: String? = null,
    val company: String? = null,
    @SerialName("logged_at") val loggedAt: String,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    val current: Boolean = false,
)
