/*
 * A supply choice decoded with kotlinx.serialization; if name is absent it defaults to empty, and
 * supplier_name maps to supplierName, which defaults to null.
 */
package ru.weltalio.app.features.receipts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupplyOption(
    val id: Int,
    val name: String = "",
    @SerialName("supplier_name") val supplierName: String? = null,
)
