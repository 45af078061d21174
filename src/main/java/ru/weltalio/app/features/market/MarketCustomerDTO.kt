package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Карточка покупателя. */
@Serializable
data class MarketCustomerDTO(
    val id: Int,
    val name: String = "",
    val kind: String = "person",
    val phone: String = "",
    val email: String = "",
    val notes: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("purchases_count") val purchasesCount: Int = 0,
    @SerialName("purchases_total") val purchasesTotal: String = "0",
)
