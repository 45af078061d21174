package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

/** Строка аналитики по одной поставке. */
@Serializable
data class SupplyAnalyticsRow(
    val supply: Int? = null,
    val name: String = "",
    val date: String? = null,
    val total: Int = 0,
    val sold: Int = 0,
    val unsold: Int = 0,
    val revenue: String = "0",
    val cost: String = "0",
    val margin: String = "0",
)
