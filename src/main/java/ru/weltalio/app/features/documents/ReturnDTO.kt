/*
 * Models a return document decoded from JSON, wrapping a receipt document with origin-deal,
 * customer and refund data.
 */
package ru.weltalio.app.features.documents

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import ru.weltalio.app.features.receipts.ReceiptDocument

/**
 * Defaults let missing JSON fields decode to empty or null values.
 */
@Serializable
data class ReturnDTO(
    val document: ReceiptDocument = ReceiptDocument(),
    @SerialName("origin_deal") val originDeal: Int? = null,
    @SerialName("origin_deal_number") val originDealNumber: String = "",
    @SerialName("customer_display_name") val customerName: String = "",
    @SerialName("total_amount") private val totalRaw: JsonElement? = null,
    @SerialName("refund_payment") val refundPayment: Int? = null,
) {
    val id: Int get() = document.id
    /**
     * Recomputed from the raw, possibly null, JSON element on every read.
     */
    val totalAmount: String get() = flexString(totalRaw)
}
