package ru.weltalio.app.core.store

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to a null role and an empty list.
 */
@Serializable
internal data class PermissionsDTO(
    val role: String? = null,
    val granted: List<String> = emptyList(),
)
