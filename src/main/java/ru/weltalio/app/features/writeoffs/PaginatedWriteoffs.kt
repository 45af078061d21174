/*
 * Serializable page of WriteoffDTO results with a count and nullable next; absent fields decode to
 * defaults.
 */
package ru.weltalio.app.features.writeoffs

import kotlinx.serialization.Serializable

@Serializable
data class PaginatedWriteoffs(
    val count: Int = 0,
    val next: String? = null,
    val results: List<WriteoffDTO> = emptyList()
)
