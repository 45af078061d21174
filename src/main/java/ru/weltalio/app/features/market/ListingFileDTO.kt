/*
 * Serializable file record that maps snake_case JSON keys, fills defaults for absent fields, and
 * derives a readable size from the byte count.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListingFileDTO(
    val id: Int,
    val url: String? = null,
    @SerialName("original_name") val originalName: String = "",
    val size: Int = 0,
    val kind: String = "other",
    @SerialName("can_preview") val canPreview: Boolean = false,
    @SerialName("sort_order") val sortOrder: Int = 0
) {
    val sizeDisplay: String
        get() {
            val units = listOf("Б", "КБ", "МБ", "ГБ")
            var value = size.toDouble()
            var unitIndex = 0
            // Divides by 1024 until the value drops below 1024 or reaches the largest unit; for
            // example, 1536 becomes 1.5 at unit index 1 (КБ).
            while (kotlin.math.abs(value) >= 1024 && unitIndex < units.lastIndex) {
                value /= 1024.0
                unitIndex++
            }
            // Byte counts stay whole; larger units get one decimal, with any dot turned into a
            // comma, such as "1,5 КБ".
            if (unitIndex == 0) return "$size ${units[0]}"
            return String.format("%.1f %s", value, units[unitIndex]).replace('.', ',')
        }
}
