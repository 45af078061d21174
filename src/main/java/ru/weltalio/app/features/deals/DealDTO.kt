/*
 * Describes one deal as decoded with kotlinx.serialization, with a default on every property so
 * that a missing JSON key does not fail decoding. The amount and parcel weight keys are kept as
 * raw JsonElement and turned into strings by getters on each read. The id and responsible user
 * come from the embedded document. For the weight, JsonNull is excluded explicitly because it is
 * itself a JsonPrimitive, and its content would otherwise be the text "null".
 */
package ru.weltalio.app.features.deals

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

import ru.weltalio.app.features.receipts.ReceiptDocument

@Serializable
data class DealDTO(
    val document: ReceiptDocument = ReceiptDocument(),
    val customer: Int? = null,
    @SerialName("customer_display_name") val customerName: String = "",
    val state: String = "draft",
    @SerialName("state_display") val stateDisplay: String = "",
    @SerialName("delivery_address") val deliveryAddress: String = "",
    @SerialName("reservation_until") val reservationUntil: String? = null,
    @SerialName("total_amount") private val totalAmountRaw: JsonElement? = null,
    @SerialName("paid_amount") private val paidAmountRaw: JsonElement? = null,
    @SerialName("payment_skip_reason_display") val paymentSkipReasonDisplay: String = "",
    @SerialName("delivery_comment") val deliveryComment: String = "",
    @SerialName("deal_source") val dealSource: Int? = null,
    @SerialName("deal_source_name") val dealSourceName: String = "",
    @SerialName("parcel_length_cm") val parcelLengthCm: Int? = null,
    @SerialName("parcel_width_cm") val parcelWidthCm: Int? = null,
    @SerialName("parcel_height_cm") val parcelHeightCm: Int? = null,
    @SerialName("parcel_weight_kg") private val parcelWeightRaw: JsonElement? = null,
) {
    /**
     * Reads through the embedded document, so a deal decoded without a "document" key gets its id
     * from ReceiptDocument's own default.
     */
    val id: Int get() = document.id
    val totalAmount: String get() = totalAmountRaw.flexString()
    val paidAmount: String get() = paidAmountRaw.flexString()
    /** Вес в виде строки (JSON-число или строка); пустая строка, если значения нет. */
    val parcelWeightKg: String get() = (parcelWeightRaw as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""
    val responsibleUser: Int? get() = document.responsibleUser
    val responsibleUserName: String get() = document.responsibleUserName
}
