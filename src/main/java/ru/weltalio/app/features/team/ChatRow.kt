package ru.weltalio.app.features.team

// Строка списка чатов.
internal data class ChatRow(
    val channel: String,
    val title: String,
    val isDm: Boolean,
    val lastText: String,
    val lastWho: String,
    val lastAt: String?,
    val unread: Int,
    val isMuted: Boolean = false,
    val isPerson: Boolean = false
)
