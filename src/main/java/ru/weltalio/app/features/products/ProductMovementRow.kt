/*
 * Holds one product movement record for kotlinx.serialization, reading the serialized key
 * doc_number into docNumber.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes as an empty string or null.
 */
@Serializable
data class ProductMovementRow(
    val kind: String = "",
    val title: String = "",
    @SerialName("doc_number")
    val docNumber: String = "",
    val status: String = "",
    val at: String? = null,
    val amount: String? = null,
    val quantity: Double? = null,
)
