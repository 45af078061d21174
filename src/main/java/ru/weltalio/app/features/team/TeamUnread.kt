package ru.weltalio.app.features.team

import kotlinx.serialization.Serializable

/** Непрочитанные сообщения команды: всего и по каналам (ключ канала → число). */
@Serializable
data class TeamUnread(
    val total: Int = 0,
    val channels: Map<String, Int> = emptyMap(),
)
