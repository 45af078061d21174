package ru.weltalio.app.features.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Обёртка списка тикетов поддержки:
 * `{count, results, unread_count, status_counts}`.
 * Все поля имеют значения по умолчанию.
 */
@Serializable
data class SupportTicketListDto(
    val count: Int = 0,
    val results: List<SupportTicketDto> = emptyList(),
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("status_counts") val statusCounts: Map<String, Int> = emptyMap(),
)
