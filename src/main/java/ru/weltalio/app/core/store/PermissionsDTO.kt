package ru.weltalio.app.core.store

import kotlinx.serialization.Serializable

/**
 * This is private to the file. Missing fields decode to a null role and an empty list.
 */
@Serializable
private data class PermissionsDTO(
    val role: String? = null,
    val granted: List<String> = emptyList(),
)
