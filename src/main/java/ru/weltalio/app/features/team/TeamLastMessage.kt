/*
 * Serializable record whose three fields all have defaults, so any JSON key may be absent.
 */
package ru.weltalio.app.features.team

import kotlinx.serialization.Serializable

@Serializable
data class TeamLastMessage(
    val text: String = "",
    val at: String? = null,
    val who: String = "",
)
