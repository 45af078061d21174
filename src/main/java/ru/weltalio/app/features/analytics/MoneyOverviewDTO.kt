package ru.weltalio.app.features.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Money analytics ───────────────────────────────────────────────────────────
//
// Сводка по деньгам. Все денежные суммы передаются строками (String).

@Serializable
data class MoneyOverviewDTO(
    @SerialName("revenue_net")     val revenueNet: String = "0",
    @SerialName("income_total")    val incomeTotal: String = "0",
    @SerialName("refund_total")    val refundTotal: String = "0",
    @SerialName("payments_count")  val paymentsCount: Int = 0,
    @SerialName("sales_count")     val salesCount: Int = 0,
    @SerialName("avg_check")       val avgCheck: String = "0",
    @SerialName("in_sale_count")   val inSaleCount: Int = 0,
    @SerialName("in_sale_retail")  val inSaleRetail: String = "0",
)
