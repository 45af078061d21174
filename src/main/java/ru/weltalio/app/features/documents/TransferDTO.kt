/*
 * Models a transfer of a receipt document between two warehouses, mapping snake_case serialized
 * keys to properties.
 */
package ru.weltalio.app.features.documents

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.weltalio.app.features.receipts.ReceiptDocument

/**
 * Every property has a default, so decoding tolerates absent keys; warehouse ids then stay null.
 */
@Serializable
data class TransferDTO(
    val document: ReceiptDocument = ReceiptDocument(),
    val state: String = "need_transfer",
    @SerialName("state_display") val stateDisplay: String = "",
    @SerialName("from_warehouse") val fromWarehouse: Int? = null,
    @SerialName("from_warehouse_name") val fromWarehouseName: String = "",
    @SerialName("to_warehouse") val toWarehouse: Int? = null,
    @SerialName("to_warehouse_name") val toWarehouseName: String = "",
    @SerialName("courier_info") val courierInfo: String = "",
) {
    /**
     * Has no backing field, so it is not serialized and always mirrors document.id.
     */
    val id: Int get() = document.id
}
