/*
 * Serializable record whose fields all have defaults, so each may be absent.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class PartyDTO(
    val name: String = "",
    val city: String = "",
    val contacts: Map<String, String> = emptyMap()
)
