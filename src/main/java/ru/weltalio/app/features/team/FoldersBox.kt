/*
 * Serializable wrapper whose ChatFolder list defaults to null when absent.
 */
package ru.weltalio.app.features.team

import kotlinx.serialization.Serializable

@Serializable
internal data class FoldersBox(
    val folders: List<ChatFolder>? = null
)
