/*
 * Holds one team chat message decoded from JSON, where SerialName maps the snake_case keys and
 * defaults let missing keys decode, while a computed getter picks which deal floor marks to
 * display.
 */
package ru.weltalio.app.features.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so JSON without it fails to decode. The getter-only shownDealFloors has
 * no backing field, so it is recomputed on each read and never serialized.
 */
@Serializable
data class TeamMessage(
    val id: Int,
    val channel: String = "",
    @SerialName("author_name") val authorName: String = "",
    val text: String = "",
    @SerialName("attachment_url") val attachmentUrl: String? = null,
    @SerialName("reply_to_text") val replyToText: String = "",
    @SerialName("ref_label") val refLabel: String = "",
    @SerialName("ref_conversation") val refConversation: Int? = null,
    val edited: Boolean = false,
    val deleted: Boolean = false,
    val mine: Boolean = false,
    val reactions: List<ReactionGroup> = emptyList(),
    val tag: String = "",
    @SerialName("tag_by_name") val tagByName: String = "",
    @SerialName("deal_floors") val dealFloors: List<DealFloors> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
) {
    /** Отметки, где есть этажи или неразмещённые; удалённое сообщение отметок не показывает. */
    val shownDealFloors: List<DealFloors>
        get() = if (deleted) emptyList()
        else dealFloors.filter { it.floors.isNotEmpty() || it.unplaced > 0 }
}
