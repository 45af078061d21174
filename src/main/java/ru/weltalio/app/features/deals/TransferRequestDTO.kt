/*
 * Holds a transfer id and document number read from snake_case JSON keys, defaulting to zero and
 * empty when absent.
 */
package ru.weltalio.app.features.deals

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferRequestDTO(
    @SerialName("transfer_id") val transferId: Int = 0,
    @SerialName("doc_number") val docNumber: String = ""
)
