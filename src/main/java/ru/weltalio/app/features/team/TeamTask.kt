/*
 * Holds one team task decoded with kotlinx.serialization, mapping snake_case JSON keys to Kotlin
 * properties. Every field except id has a default, so a payload only needs id to decode. Two
 * computed getters derive the done state from status and a discussion channel that falls back to
 * task:<id> when chat_channel is null or blank.
 */
package ru.weltalio.app.features.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Задача команды: { id, title, assignee, assignee_name, priority, due_at,
 *  status (open/done), archived, ref_label, ref_conversation, chat_channel, ... }. */
@Serializable
data class TeamTask(
    val id: Int,
    val title: String = "",
    val description: String = "",
    val assignee: Int? = null,
    @SerialName("assignee_name") val assigneeName: String = "",
    val priority: String = "",
    @SerialName("due_at") val dueAt: String? = null,
    val status: String = "open",
    val archived: Boolean = false,
    @SerialName("ref_label") val refLabel: String = "",
    @SerialName("ref_conversation") val refConversation: Int? = null,
    @SerialName("ref_deal") val refDeal: Int? = null,
    @SerialName("ref_deal_number") val refDealNumber: String? = null,
    @SerialName("chat_channel") val chatChannel: String? = null,
    @SerialName("created_by_name") val createdByName: String? = null,
    val comments: Int? = null,
) {
    /**
     * Exact, case-sensitive match, so any status other than "done", including the default "open",
     * reads as not done.
     */
    val isDone: Boolean get() = status == "done"

    /** Канал обсуждения: chat_channel или task:<id>. */
    val discussionChannel: String get() = chatChannel?.takeIf { it.isNotBlank() } ?: "task:$id"
}
