/*
 * Decodes a per-source payment breakdown with kotlinx.serialization; money arrives as strings, and
 * defaults turn missing keys into zero or empty values.
 */
package ru.weltalio.app.features.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelsDTO(
    @SerialName("total_net") val totalNet: String = "0",
    @SerialName("payments_count") val paymentsCount: Int = 0,
    val rows: List<Row> = emptyList(),
    val groups: List<Group> = emptyList(),
) {
    /**
     * A null source is kept as is, not replaced.
     */
    @Serializable
    data class Row(
        val source: String? = null,
        val income: String = "0",
        val refund: String = "0",
        val net: String = "0",
        val payments: Int = 0,
        @SerialName("share_pct") val sharePct: Double = 0.0,
    )

    @Serializable
    data class Group(
        val kind: String? = null,
        val label: String = "",
        val net: String = "0",
        @SerialName("share_pct") val sharePct: Double = 0.0,
    )

    /**
     * Income strings that fail to parse count as 0.0, so rows "10.5" and "abc" sum to 10.5; no
     * rows gives 0.0.
     */
    val incomeSum: Double get() = rows.sumOf { it.income.toDoubleOrNull() ?: 0.0 }
    /**
     * Recomputed on each read from rows, with the same parsing as incomeSum.
     */
    val refundSum: Double get() = rows.sumOf { it.refund.toDoubleOrNull() ?: 0.0 }
}
