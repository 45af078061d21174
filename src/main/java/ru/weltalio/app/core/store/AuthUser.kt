package ru.weltalio.app.core.store

import kotlinx.serialization.Serializable

/** Авторизованный пользователь. */
@Serializable
data class AuthUser(
    val id: Int,
    val phone: String,
    val fullName: String? = null,
    val email: String? = null,
)
