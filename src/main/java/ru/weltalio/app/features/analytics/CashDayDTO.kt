/*
 * Describes one day of cash analytics for kotlinx.serialization: overall and cash-only totals plus
 * a per-source breakdown, with defaults so that absent keys decode as zero or empty values.
 */
package ru.weltalio.app.features.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CashDayDTO(
    val date: String = "",
    val total: Money = Money(),
    val cash: Money = Money(),
    @SerialName("by_source") val bySource: List<Source> = emptyList(),
) {
    /**
     * Amounts are kept as strings, so any arithmetic on them is left to callers.
     */
    @Serializable
    data class Money(
        val income: String = "0",
        val refund: String = "0",
        val expense: String = "0",
        val net: String = "0",
        val payments: Int = 0,
    )

    @Serializable
    data class Source(
        val id: Long? = null,
        val name: String = "—",
        @SerialName("is_cash") val isCash: Boolean = false,
        val income: String = "0",
        val refund: String = "0",
        val expense: String = "0",
        val net: String = "0",
        val count: Int = 0,
    )
}
