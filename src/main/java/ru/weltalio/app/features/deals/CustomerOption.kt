package ru.weltalio.app.features.deals

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Заказчик как вариант для выбора. [phone] необязателен — без него
 * показываем только имя.
 */
@Serializable
data class CustomerOption(
    val id: Int,
    @SerialName("display_name") val displayName: String = "",
    val phone: String? = null,
) {
    /** Подпись для строки выбора — «Имя · телефон» либо просто имя. */
    val title: String
        get() = if (phone.isNullOrEmpty()) displayName else "$displayName · $phone"
}
