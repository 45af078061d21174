/*
 * Models one mail message decoded from JSON, where every field except id has a default if absent.
 */
package ru.weltalio.app.features.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MailMessage(
    val id: Int,
    val direction: String = "in",
    @SerialName("from_name") val fromName: String = "",
    @SerialName("from_addr") val fromAddr: String = "",
    @SerialName("to_addr") val toAddr: String = "",
    val subject: String = "",
    val body: String = "",
    val ts: String? = null,
) {
    /**
     * Only the exact string "out" counts, so any other direction reads as incoming.
     */
    val isOut: Boolean get() = direction == "out"
}
