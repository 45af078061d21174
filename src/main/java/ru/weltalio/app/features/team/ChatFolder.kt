package ru.weltalio.app.features.team

import kotlinx.serialization.Serializable

/**
 * Папка чатов: идентификатор, название и список чатов.
 */
@Serializable
data class ChatFolder(
    val id: String,
    val name: String,
    val chats: List<String> = emptyList(),
)
