/*
 * Decodes one deal list row from JSON, keeping amounts as strings; id, number and date are read
 * from the raw document on every access, not stored.
 */
package ru.weltalio.app.features.deals

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Deal list row; [document] keeps the raw document JSON. */
@Serializable
data class DealRow(
    val document: JsonObject? = null,
    @SerialName("customer_display_name") val customerName: String = "",
    val state: String = "",
    @SerialName("state_display") val stateDisplay: String = "",
    @SerialName("total_amount") val total: String = "0",
    @SerialName("paid_amount") val paid: String = "0",
) {
    /**
     * An absent document or id, or non-integer content such as "12a", yields 0.
     */
    val docId: Int get() = document?.get("id")?.jsonPrimitive?.intOrNull ?: 0
    /**
     * A JSON null here yields the text "null", not an empty string.
     */
    val docNumber: String get() = document?.get("doc_number")?.jsonPrimitive?.content ?: ""
    val docDate: String get() = document?.get("doc_date")?.jsonPrimitive?.content ?: ""
}
