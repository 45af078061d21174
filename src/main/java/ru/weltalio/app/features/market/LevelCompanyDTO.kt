/*
 * Serializable company record: id is required, name and city default to empty.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class LevelCompanyDTO(
    val id: Int,
    val name: String = "",
    val city: String = ""
)
