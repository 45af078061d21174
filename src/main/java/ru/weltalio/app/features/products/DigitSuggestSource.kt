package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Одна «исходная» машина, для которой source (product) даёт это число. */
@Serializable
data class DigitSuggestSource(
    @SerialName("product_id") val productId: Int? = null,
    @SerialName("product_number") val productNumber: String = "",
    @SerialName("display_name") val displayName: String = "",
    val engine: String = "",
    val generation: String = "",
    val year: Int? = null,
    @SerialName("donor_number") val donorNumber: String = "",
) {
    /** Короткая строка о самой машине: «W204 · M271.860 · 2009». */
    val carLine: String
        get() = listOf(generation, engine, year?.toString() ?: "")
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
}
