/*
 * Describes one product entry decoded from JSON with kotlinx.serialization, and adds two read-only
 * values derived from its stock and status fields.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so a payload missing any other key still decodes, falling back to an
 * empty string, empty list, zero, one or null; SerialName maps each snake_case key onto its
 * property.
 */
@Serializable
data class ProductList(
    val id: Int,
    @SerialName("product_number") val productNumber: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("full_display_name") val fullDisplayName: String = "",
    @SerialName("goods_category") val goodsCategory: String? = null,
    val warehouse: Int = 0,
    @SerialName("thumbnail_url") val thumbnailUrl: String = "",
    @SerialName("preview_urls") val previewUrls: List<String> = emptyList(),
    val producer: String = "",
    @SerialName("producer_number") val producerNumber: String = "",
    val position: String = "",
    @SerialName("position_display") val positionDisplay: String = "",
    val color: String = "",
    @SerialName("cross_numbers") val crossNumbers: List<String> = emptyList(),
    val donor: Int? = null,
    @SerialName("donor_number") val donorNumber: String = "",
    @SerialName("donor_brand") val donorBrand: String = "",
    @SerialName("donor_model") val donorModel: String = "",
    @SerialName("donor_generation") val donorGeneration: String = "",
    @SerialName("donor_body") val donorBody: String = "",
    @SerialName("donor_engine") val donorEngine: String = "",
    @SerialName("donor_year") val donorYear: Int = 0,
    @SerialName("price_retail") val priceRetail: String? = null,
    @SerialName("install_cost") val installCost: String? = null,
    @SerialName("condition_rating") val conditionRating: Int? = null,
    val description: String? = null,
    val note: String? = null,
    @SerialName("shelf_code") val shelfCode: String = "",
    @SerialName("receipt_status") val receiptStatus: String = "",
    val quantity: Int = 1,
    @SerialName("stock_left") val stockLeft: Int? = null,
) {
    // Text appears only for multi-unit items: quantity 5 with stockLeft 2 gives "2 из 5 шт", a
    // null stockLeft prints 0, and quantity 1 gives null.
    val quantityShort: String?
        get() = if (quantity > 1) "${stockLeft ?: 0} из $quantity шт" else null

    // Exact, case-sensitive match; the empty default status counts as not deleted.
    val isDeleted get() = receiptStatus == "deleted"
}
