/*
 * Serializable deal result whose snake_case keys map to camelCase properties.
 */
package ru.weltalio.app.features.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to zero or empty values.
 */
@Serializable
data class DealResult(
    @SerialName("deal_id") val dealId: Int = 0,
    @SerialName("doc_number") val docNumber: String = "",
    @SerialName("lines_added") val linesAdded: Int = 0,
    val unresolved: Int = 0,
)
