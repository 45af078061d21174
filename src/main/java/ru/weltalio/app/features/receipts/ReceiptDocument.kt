package ru.weltalio.app.features.receipts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Приходная накладная ─────────────────────────────────────────────────────

@Serializable
data class ReceiptDocument(
    val id: Int = 0,
    @SerialName("doc_number")         val docNumber: String = "",
    @SerialName("doc_date")           val docDate: String = "",
    val status: String = "draft",
    val warehouse: Int? = null,
    @SerialName("warehouse_name")     val warehouseName: String = "",
    val comment: String = "",
    val lines: List<ReceiptLine> = emptyList(),
    @SerialName("responsible_user")      val responsibleUser: Int? = null,
    @SerialName("responsible_user_name") val responsibleUserName: String = "",
)
