package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// One row of a product's history; payload is carried as an opaque [JsonElement].

@Serializable
data class ProductHistoryEntry(
    val id: Int,
    @SerialName("user_name") val userName: String? = null,
    val app: String? = null,
    @SerialName("action_type") val actionType: String = "",
    @SerialName("field_name") val fieldName: String? = null,
    @SerialName("old_value") val oldValue: String? = null,
    @SerialName("new_value") val newValue: String? = null,
    val payload: kotlinx.serialization.json.JsonElement? = null,
    @SerialName("action_at") val actionAt: String = ""
)
