/*
 * Decodes one receipt line from JSON with kotlinx.serialization, mapping snake_case keys onto
 * properties; every property has a default, so missing keys decode to zero, null, empty text or an
 * empty list.
 */
package ru.weltalio.app.features.receipts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Строка чека. Цены хранятся как сырой JsonElement (число или строка)
 *  и приводятся к строке через [flexString]. */
@Serializable
data class ReceiptLine(
    val id: Int = 0,
    val product: Int? = null,
    @SerialName("product_number") val productNumber: String = "",
    @SerialName("product_display_name") val productName: String = "",
    @SerialName("unit_price") private val unitPriceRaw: JsonElement? = null,
    @SerialName("line_total") private val lineTotalRaw: JsonElement? = null,
    val issues: List<String> = emptyList(),
    @SerialName("product_thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("product_shelf_code") val shelfCode: String = "",
) {
    /**
     * A getter without a backing field, so it is never serialized; it recomputes on each read, and
     * a null raw price still reaches flexString.
     */
    val unitPrice: String get() = unitPriceRaw.flexString()
    /**
     * Converts the line total the same way.
     */
    val lineTotal: String get() = lineTotalRaw.flexString()
}
