/*
 * Serializable warehouse record: only id is required, and the JSON key is_active maps to isActive.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Warehouse(
    val id: Int,
    val name: String = "",
    @SerialName("is_active") val isActive: Boolean = true,
)
