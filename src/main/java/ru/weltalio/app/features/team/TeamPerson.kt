/*
 * Serializable record mapping JSON key user_id to userId; only name may be absent.
 */
package ru.weltalio.app.features.team

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TeamPerson(
    @SerialName("user_id") val userId: Int,
    val name: String = "",
)
