/*
 * Serializable record of an order action, mapping snake_case JSON keys to camelCase properties.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present in the input; absent fields take their defaults.
 */
@Serializable
data class OrderEventDTO(
    val id: Int,
    val action: String = "",
    @SerialName("actor_company_name") val actorCompanyName: String? = null,
    @SerialName("actor_name") val actorName: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
