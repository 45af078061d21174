package ru.weltalio.app.features.products

import kotlinx.serialization.Serializable

/**
 * Кандидат номера, распознанного с фото.
 */
@Serializable
data class OcrCandidate(
    val number: String = "",
    val text: String = "",
    val score: Double = 0.0,
    val known: Boolean = false,
    val occurrences: Int = 0,
    val cars: List<String> = emptyList(),
)
