/*
 * Serializable part record whose absent JSON keys decode to empty strings or null ids.
 */
package ru.weltalio.app.features.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmCallPart(
    @SerialName("product_id") val productId: Int? = null,
    val number: String = "",
    val name: String = "",
    val car: String = "",
    val via: String = "",
    @SerialName("item_id") val itemId: Long? = null,
)
