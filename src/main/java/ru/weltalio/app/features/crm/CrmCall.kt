/*
 * Holds one call-history entry decoded from snake_case JSON, where absent keys fall back to empty
 * strings, zero, null or the stated defaults; the three computed flags classify a call from only
 * direction and talkDuration.
 */
package ru.weltalio.app.features.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO одной записи истории звонков.
 *
 * direction: 'in'/'out'. talk_duration > 0, если разговор состоялся.
 * Пропущенный входящий = direction != out && talkDuration == 0.
 */
@Serializable
data class CrmCall(
    val id: Int,
    val account: String = "",
    @SerialName("buyer_phone") val buyerPhone: String = "",
    @SerialName("item_id") val itemId: Long? = null,
    val conversation: Int? = null,
    @SerialName("conversation_subject") val conversationSubject: String = "",
    @SerialName("contact_name") val contactName: String = "",
    @SerialName("call_time") val callTime: String? = null,
    @SerialName("talk_duration") val talkDuration: Int = 0,
    @SerialName("wait_duration") val waitDuration: Int = 0,
    val seen: Boolean = false,
    val note: String = "",
    val source: String = "avito",
    val direction: String = "in",
    @SerialName("pbx_line") val pbxLine: String = "",
    @SerialName("pbx_line_name") val pbxLineName: String = "",
    @SerialName("pbx_rang") val pbxRang: String = "",
    @SerialName("pbx_talk") val pbxTalk: Int = 0,
    @SerialName("has_record") val hasRecord: Boolean = false,
    @SerialName("avito_talk") val avitoTalk: Int? = null,
    val client: CrmCallClient? = null,
    val part: CrmCallPart? = null,
) {
    /**
     * The match is exact and case-sensitive, so "OUT", an empty string or any other value counts
     * as incoming.
     */
    val isOutgoing: Boolean get() = direction == "out"
    /**
     * Only talkDuration is checked, so a record with pbxTalk above zero but talk_duration missing
     * (defaulting to 0) still counts as missed.
     */
    val isMissed: Boolean get() = talkDuration == 0 && !isOutgoing
    /**
     * For talkDuration 0, exactly one of isMissed and this flag is true; any nonzero duration,
     * even negative, makes both false.
     */
    val isUnansweredOutgoing: Boolean get() = talkDuration == 0 && isOutgoing
}
