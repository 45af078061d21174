/*
 * Models one receipt row of the list response; absent fields fall back to defaults, and
 * lines_total may arrive as a number or a string.
 */
package ru.weltalio.app.features.receipts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ReceiptRow(
    val document: ReceiptDocumentBrief = ReceiptDocumentBrief(),
    @SerialName("supply_name") val supplyName: String = "",
    @SerialName("donor_number_display") val donorNumber: String = "",
    @SerialName("goods_category") val goodsCategory: String = "used",
    @SerialName("lines_total") private val linesTotalRaw: JsonElement? = null,
) {
    val id: Int get() = document.id
    /**
     * Yields the primitive's text, or "0" when absent, JSON null or not a primitive.
     */
    val linesTotal: String get() = linesTotalRaw.flexString()
}
