/*
 * Serializable debt and paid amounts, held as strings, each defaulting to "0".
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class PendingTotalsDTO(
    val debt: String = "0",
    val paid: String = "0"
)
