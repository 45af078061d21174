/*
 * Decodes a payment source from JSON and derives its display title.
 */
package ru.weltalio.app.features.deals

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentSourceOption(
    val id: Int,
    val name: String = "",
    @SerialName("category_name") val categoryName: String? = null,
) {
    /**
     * A null or empty category gives just the name; otherwise the title is "name · category".
     */
    val title: String get() = if (categoryName.isNullOrEmpty()) name else "$name · $categoryName"
}
