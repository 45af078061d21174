/*
 * Holds one serializable dialog message; snake_case JSON keys map to fields, and defaults fill any
 * absent key except the required id.
 */
package ru.weltalio.app.features.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Сообщение диалога.
@Serializable
data class CrmMessage(
    val id: Int,
    val direction: String = "in",          // in | out
    val kind: String = "text",
    val text: String = "",
    @SerialName("attachment_url") val attachmentUrl: String? = null,
    @SerialName("author_name") val authorName: String = "",
    val edited: Boolean = false,
    val deleted: Boolean = false,
    val auto: Boolean = false,
    val ts: String? = null,
) {
    /**
     * Exact, case-sensitive match, so any direction other than "out", including unexpected values,
     * counts as incoming.
     */
    val isOut: Boolean get() = direction == "out"
}
