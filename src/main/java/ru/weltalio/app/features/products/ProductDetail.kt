/*
 * Decodes a full product card from JSON with kotlinx.serialization, mapping snake_case keys
 * through @SerialName. Every field except id has a default, so a missing key decodes to that
 * default instead of failing. Three properties are computed on each read rather than stored.
 * quantityText shows stock only when quantity exceeds 1: quantity 5 with stockLeft null gives "0
 * из 5 шт", while quantity 1, 0 or negative gives "1 шт". isDeleted is true when either signal is
 * set, the "deleted" status or a non-blank deletedAt, and type reports which nested spec object is
 * present.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Полная карточка товара.
 *
 * Specs хранятся внутри вложенных объектов (`part`, `wheel`, `service`) —
 * плоских полей нет.
 */
@Serializable
data class ProductDetail(
    val id: Int,
    @SerialName("product_number") val productNumber: String? = null,
    @SerialName("goods_category") val goodsCategory: String? = null,

    @SerialName("name_freetext") val nameFreetext: String? = null,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("full_display_name") val fullDisplayName: String = "",

    val donor: Int? = null,
    val warehouse: Int = 0,
    @SerialName("shelf_code") val shelfCode: String = "",

    @SerialName("marketplaces_text") val marketplacesText: String = "",
    @SerialName("marketplaces_group") val marketplacesGroup: String = "",

    @SerialName("condition_rating") val conditionRating: Int? = null,
    @SerialName("price_retail") val priceRetail: String? = null,
    @SerialName("cost_price") val costPrice: String? = null,
    @SerialName("install_cost") val installCost: String? = null,

    val description: String? = null,
    val note: String? = null,
    val marking: String? = null,
    @SerialName("public_url") val publicUrl: String = "",

    val part: ProductPartNested? = null,
    val wheel: ProductWheelNested? = null,
    val service: ProductServiceNested? = null,

    val photos: List<ProductPhoto> = emptyList(),
    @SerialName("video_url") val videoUrl: String? = null,
    val applicability: List<ProductApplicability> = emptyList(),

    @SerialName("receipt_status") val receiptStatus: String = "",
    @SerialName("donor_number") val donorNumber: String = "",
    @SerialName("current_deal") val currentDeal: CurrentDeal? = null,
    /** Дата удаления (или `null` если не удален). */
    @SerialName("deleted_at") val deletedAt: String? = null,

    /** Кол-во единиц в карточке (default 1). */
    val quantity: Int = 1,
    /** Остаток доступных единиц; null — неизвестно. */
    @SerialName("stock_left") val stockLeft: Int? = null,
    val version: Int? = null,
    @SerialName("is_ready_for_sale") val isReadyForSale: Boolean? = null,
) {
    /** Человекочитаемый формат количества. */
    val quantityText: String
        get() = if (quantity > 1) "${stockLeft ?: 0} из $quantity шт" else "1 шт"

    /** Удалён (soft-delete). */
    val isDeleted: Boolean get() = receiptStatus == "deleted" || !deletedAt.isNullOrBlank()

    /** `part` / `wheel` / `service` — в каком вложенном объекте specs. */
    val type: String get() = when {
        // The branch order sets priority. If the JSON holds more than one nested object, part wins
        // over wheel and wheel wins over service, so a card with both part and wheel reports
        // "part".
        part != null -> "part"
        wheel != null -> "wheel"
        // When all three nested objects are null, type falls through to an empty string.
        service != null -> "service"
        else -> ""
    }
}
