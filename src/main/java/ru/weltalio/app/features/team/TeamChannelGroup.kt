/*
 * Serializable group record where id is required, while key and name default when absent.
 */
package ru.weltalio.app.features.team

import kotlinx.serialization.Serializable

@Serializable
data class TeamChannelGroup(
    val id: Int,
    val key: String = "",
    val name: String = "",
)
