/*
 * Models a receipt's detail as decoded by kotlinx.serialization, with snake_case JSON keys mapped
 * to camelCase properties and defaults filling keys that are absent.
 */
package ru.weltalio.app.features.receipts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ReceiptDetail(
    val document: ReceiptDocument = ReceiptDocument(),
    val supply: Int? = null,
    @SerialName("supply_name") val supplyName: String? = null,
    val donor: Int? = null,
    @SerialName("donor_number_display") val donorNumber: String? = null,
    @SerialName("goods_category") val goodsCategory: String = "used",
    @SerialName("overhead_costs") private val overheadCostsRaw: JsonElement? = null,
    @SerialName("lines_total") private val linesTotalRaw: JsonElement? = null,
) {
    /**
     * Runs flexString on the private raw JSON element on every read, so callers see only a String;
     * linesTotal below works the same way.
     */
    val overheadCosts: String get() = overheadCostsRaw.flexString()
    val linesTotal: String get() = linesTotalRaw.flexString()
}
