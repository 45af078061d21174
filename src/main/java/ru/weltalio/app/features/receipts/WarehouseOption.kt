/*
 * Warehouse choice decoded from JSON: only id is required, a missing name becomes empty and a
 * missing is_active becomes null.
 */
package ru.weltalio.app.features.receipts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WarehouseOption(
    val id: Int,
    val name: String = "",
    @SerialName("is_active") val isActive: Boolean? = null,
)
