/*
 * Holds a part's optional position, color, producer and numbers, decoded by kotlinx.serialization
 * with two snake_case keys mapped.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input missing any of these keys still decodes.
 */
@Serializable
data class ProductPartNested(
    val position: String? = null,
    val color: String? = null,
    val producer: String? = null,
    @SerialName("producer_number") val producerNumber: String? = null,
    @SerialName("cross_numbers") val crossNumbers: List<String>? = null
)
