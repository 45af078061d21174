/*
 * Carries a product's nested service duration, decoded from JSON by kotlinx.serialization.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * durationMinutes stays null when the JSON lacks "duration_minutes".
 */
@Serializable
data class ProductServiceNested(
    @SerialName("duration_minutes")
    val durationMinutes: Int? = null,
)
