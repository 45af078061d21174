/*
 * Decodes one payment from JSON, with defaults so that missing keys still decode; the amount stays
 * raw JSON until it is read.
 */
package ru.weltalio.app.features.documents

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PaymentDTO(
    val id: Int = 0,
    @SerialName("payment_kind") val paymentKind: String = "income",
    @SerialName("source_name") val sourceName: String = "",
    @SerialName("document_number") val documentNumber: String = "",
    @SerialName("document_type") val documentType: String = "",
    val customer: Int? = null,
    @SerialName("amount") private val amountRaw: JsonElement? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    val comment: String = "",
    val status: String = "",
    @SerialName("manager_name") val managerName: String = "",
) {
    /**
     * Computed on each read by passing the raw element, which may be null, to flexString.
     */
    val amount: String get() = flexString(amountRaw)
    /**
     * Exact match: a missing kind defaults to income, while any other text, even with different
     * casing, is not income.
     */
    val isIncome: Boolean get() = paymentKind == "income"
    val isCancelled: Boolean get() = status == "cancelled"
}
