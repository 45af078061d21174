/*
 * Serializable record of an emoji, its count and a mine flag; every field has a default.
 */
package ru.weltalio.app.features.team

import kotlinx.serialization.Serializable

@Serializable
data class ReactionGroup(
    val emoji: String = "",
    val count: Int = 0,
    val mine: Boolean = false,
)
