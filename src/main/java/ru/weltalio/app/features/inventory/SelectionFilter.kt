/*
 * Holds an optional list of shelf names for a selection, serializable with kotlinx.serialization.
 */
package ru.weltalio.app.features.inventory

import kotlinx.serialization.Serializable

/**
 * Shelves defaults to null, so decoded input may leave it out.
 */
@Serializable
data class SelectionFilter(
    val shelves: List<String>? = null
)
