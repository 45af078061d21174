/*
 * Serializable direct-message record whose snake_case JSON keys map to peer fields, with defaults
 * for missing keys.
 */
package ru.weltalio.app.features.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TeamDm(
    val channel: String = "",
    @SerialName("peer_id") val peerId: Int = 0,
    @SerialName("peer_name") val peerName: String = "",
)
