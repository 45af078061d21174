/*
 * Holds a donor-database entry decoded from JSON with snake_case keys, with missing fields falling
 * back to defaults, and derives a display title from the number, names and year.
 */
package ru.weltalio.app.features.receipts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Запись базы доноров. */
@Serializable
data class DonorOption(
    val id: Int,
    @SerialName("donor_number") val donorNumber: String = "",
    @SerialName("brand_name") val brandName: String? = null,
    @SerialName("model_name") val modelName: String? = null,
    val year: Int? = null,
) {
    /** Подпись для поиска/списка: «№ · бренд модель · год». */
    val title: String
        get() {
            // Empty names are dropped like nulls, so no stray spaces appear.
            val parts = listOfNotNull(brandName?.ifEmpty { null }, modelName?.ifEmpty { null })
                .joinToString(" ")
            val tail = year?.let { " · $it" } ?: ""
            // With donorNumber "12", brandName "Kia" and year 2010 this gives "12 · Kia · 2010".
            // If both names are absent, only "12" is returned and the year is dropped.
            return if (parts.isEmpty()) donorNumber else "$donorNumber · $parts$tail"
        }
}
