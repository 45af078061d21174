package ru.weltalio.app.features.products

import org.json.JSONObject

/**
 * PATCH of a card's shelf, comments and readiness; [version] is the one the card was loaded
 * with, so the server refuses the write when someone changed the card in between.
 */
data class ProductUpdateRequest(
    val version: Int?,
    val shelfCode: String,
    val description: String?,
    val note: String?,
    val isReadyForSale: Boolean?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("version", version ?: JSONObject.NULL)
        .put("shelf_code", shelfCode)
        .put("description", description ?: JSONObject.NULL)
        .put("note", note ?: JSONObject.NULL)
        .put("is_ready_for_sale", isReadyForSale ?: JSONObject.NULL)
}
