package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Строка ledger. */
@Serializable
data class LedgerKitDTO(
    val listing: Int,
    val title: String = "",
    val status: String = "",
    @SerialName("sold_date") val soldDate: String? = null,
    val price: String? = null,
    val paid: String = "0",
    val debt: String? = null,
    @SerialName("supply_name") val supplyName: String? = null,
    val container: String = "",
)
