/*
 * Serializable scan reply; every field has a default, so keys missing from the input still decode.
 */
package ru.weltalio.app.features.aho

import kotlinx.serialization.Serializable

@Serializable
data class AhoScanResponse(
    val kind: String = "",
    val item: AhoItem? = null,
    val location: AhoLocation? = null,
    val items: List<AhoItem> = emptyList(),
)
