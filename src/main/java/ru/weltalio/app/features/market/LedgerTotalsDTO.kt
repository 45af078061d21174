package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Мини-леджер: итоги по продажам и оплатам.
 * Суммы приходят как строки.
 */
@Serializable
data class LedgerTotalsDTO(
    val price: String = "0",
    val paid: String = "0",
    val debt: String = "0",
    @SerialName("kits_sold") val kitsSold: Int = 0,
    @SerialName("kits_reserved") val kitsReserved: Int = 0,
    @SerialName("last_payment") val lastPayment: String? = null,
)
