package ru.weltalio.app.features.receipts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Документ в списке приходных накладных. */
@Serializable
data class ReceiptDocumentBrief(
    val id: Int = 0,
    @SerialName("doc_number") val docNumber: String = "",
    @SerialName("doc_date") val docDate: String = "",
    val status: String = "draft",
    @SerialName("warehouse_name") val warehouseName: String = "",
    val comment: String = "",
)
