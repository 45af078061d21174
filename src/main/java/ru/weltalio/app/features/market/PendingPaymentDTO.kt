/*
 * Serializable record of a pending payment on a listing, with amounts kept as strings that default
 * to "0".
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only listing must be present; snake_case keys map to nullable fields that stay null when
 * missing.
 */
@Serializable
data class PendingPaymentDTO(
    val listing: Int,
    val title: String = "",
    val seller: String = "",
    val price: String = "0",
    val paid: String = "0",
    val debt: String = "0",
    @SerialName("sold_date") val soldDate: String? = null,
    @SerialName("supply_name") val supplyName: String? = null,
    /** Крайний срок перечисления. */
    @SerialName("due_date") val dueDate: String? = null,
    val location: String = "",
)
