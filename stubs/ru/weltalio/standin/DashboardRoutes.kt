/*
 * STAND-IN SERVER (not part of the app): the home screen's and analytics' figures, computed from
 * the stand-in's stored products, deals, payments and donors, and the news (reference data from
 * the seed key `news`). Serves /dashboard/stats/, /news/ and /analytics/...; the market's
 * pending-orders count is MarketRoutes' own.
 */
package ru.weltalio.standin

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class DashboardData {
    var news: List<JsonElement> = emptyList()

    fun load(seedText: String) {
        news = Json.parseToJsonElement(seedText).let { (it as kotlinx.serialization.json.JsonObject)["news"]?.jsonArray.orEmpty() }
    }
}

/** One movement of money: a payment taken (income) or returned (refund), through a source. */
private class MoneyLine(val kind: String, val source: Int?, val amount: BigDecimal, val date: LocalDate, val channel: Int?)

private fun kotlinx.serialization.json.JsonObject.num(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toIntOrNull()
private fun kotlinx.serialization.json.JsonObject.str(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.content.orEmpty()

private fun money(v: BigDecimal) = v.setScale(2, RoundingMode.HALF_UP).toPlainString()

fun StandInServer.dashboardRoutes() {
    val deals = store.deals

    fun Call.company() = membership.company

    // The money taken and refunded through the company's sources (deals' payments, returns' refunds),
    // on the day it moved; the channel is the deal's source.
    fun Call.moneyLines(from: LocalDate?, to: LocalDate?): List<MoneyLine> =
        store.documents.payments.filter { it.company == company() }
            .map { p ->
                val deal = deals.deals.firstOrNull { it.company == p.company && it.number == p.documentNumber }
                MoneyLine(p.kind, p.source, p.amount, java.time.OffsetDateTime.parse(p.paidAt).toLocalDate(), deal?.source)
            }
            .filter { (from == null || !it.date.isBefore(from)) && (to == null || !it.date.isAfter(to)) }

    fun sourceOf(id: Int?) = deals.paymentSources.firstOrNull { it.num("id") == id }
    fun Call.day(key: String) = query[key]?.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it) }
    fun List<MoneyLine>.sum(kind: String) = filter { it.kind == kind }.fold(BigDecimal.ZERO) { s, l -> s + l.amount }
    fun Call.inSale() = store.products.products.filter { it.company == company() && it.status == "posted" && it.deletedAt == null }

    route("GET", "/dashboard/stats/") {
        val today = LocalDate.now()
        val own = deals.deals.filter { it.company == company() }
        val moneyVisible = membership.can("fin.sales_analytics") || membership.can("fin.cash_day")
        buildJsonObject {
            put("products_in_sale", inSale().size)
            put("reserved_count", store.products.products.count { it.company == company() && it.status == "reserved" })
            put("deals_today_count", own.count { it.date == today.toString() && it.state != "cancelled" })
            val lines = moneyLines(today, today)
            put("deals_today_revenue", if (moneyVisible) money(lines.sum("income") - lines.sum("refund")) else "0")
            put("money_visible", moneyVisible)
            put("currency", "RUB")
            put("generated_at", java.time.OffsetDateTime.now().withNano(0).toString())
        }
    }

    route("GET", "/news/") { membership; JsonArray(store.dashboard.news) }

    route("GET", "/analytics/money/channels/") {
        require("fin.sales_analytics")
        val lines = moneyLines(day("start"), day("end"))
        val net = lines.sum("income") - lines.sum("refund")
        fun share(v: BigDecimal) = if (net.signum() == 0) 0.0 else v.toDouble() * 100 / net.toDouble()
        buildJsonObject {
            put("total_net", money(net))
            put("payments_count", lines.size)
            put("rows", buildJsonArray {
                lines.groupBy { it.source }.forEach { (source, ls) ->
                    val n = ls.sum("income") - ls.sum("refund")
                    add(buildJsonObject {
                        put("source", sourceOf(source)?.str("name") ?: "Без кассы")
                        put("income", money(ls.sum("income"))); put("refund", money(ls.sum("refund")))
                        put("net", money(n)); put("payments", ls.size); put("share_pct", share(n))
                    })
                }
            })
            // Revenue by group: the deals' sales channels.
            put("groups", buildJsonArray {
                lines.groupBy { it.channel }.forEach { (channel, ls) ->
                    val n = ls.sum("income") - ls.sum("refund")
                    add(buildJsonObject {
                        put("kind", channel?.toString() ?: "none")
                        put("label", deals.dealSources.firstOrNull { it.num("id") == channel }?.str("name") ?: "Без источника")
                        put("net", money(n)); put("share_pct", share(n))
                    })
                }
            })
        }
    }

    route("GET", "/analytics/money/overview/") {
        require("fin.sales_analytics")
        val products = inSale()
        val lines = moneyLines(null, null)
        buildJsonObject {
            put("revenue_net", money(lines.sum("income") - lines.sum("refund")))
            put("income_total", money(lines.sum("income"))); put("refund_total", money(lines.sum("refund")))
            put("payments_count", lines.size)
            put("in_sale_count", products.size)
            put("in_sale_retail", money(products.fold(BigDecimal.ZERO) { s, p -> s + (p.price?.toBigDecimalOrNull() ?: BigDecimal.ZERO) * BigDecimal(p.quantity) }))
        }
    }

    route("GET", "/analytics/summary/") {
        require("fin.sales_analytics")
        val inWork = deals.deals.filter { it.company == company() && it.state in setOf("in_work", "reserved", "awaiting_payment", "ready_to_deliver") }
        val products = inSale()
        buildJsonObject {
            putJsonObject("stock") {
                put("total_items", products.size)
                put("total_retail", money(products.fold(BigDecimal.ZERO) { s, p -> s + (p.price?.toBigDecimalOrNull() ?: BigDecimal.ZERO) }))
            }
            putJsonObject("deals_in_work") {
                put("count", inWork.size)
                put("total", money(inWork.fold(BigDecimal.ZERO) { s, d -> s + d.total }))
                put("paid", money(inWork.fold(BigDecimal.ZERO) { s, d -> s + d.paid }))
            }
            val donors = store.receipts.donors.filter { it.company == company() }
            putJsonObject("donors") {
                put("count", donors.size)
                put("total_cost", money(donors.fold(BigDecimal.ZERO) { s, d -> s + (d.cost?.toBigDecimalOrNull() ?: BigDecimal.ZERO) }))
            }
        }
    }

    route("GET", "/analytics/money/cash-day/") {
        if (!membership.can("fin.cash_day") && !membership.can("fin.sales_analytics")) throw HttpError(403, "Недостаточно прав.")
        val from = day("from") ?: LocalDate.now()
        val lines = moneyLines(from, day("to") ?: from)
        fun isCash(source: Int?) = sourceOf(source)?.str("category_name") == "Наличные"
        fun block(ls: List<MoneyLine>) = buildJsonObject {
            put("income", money(ls.sum("income"))); put("refund", money(ls.sum("refund"))); put("expense", "0.00")
            put("net", money(ls.sum("income") - ls.sum("refund"))); put("payments", ls.size)
        }
        buildJsonObject {
            put("date", from.toString())
            put("total", block(lines))
            put("cash", block(lines.filter { isCash(it.source) }))
            put("by_source", buildJsonArray {
                lines.groupBy { it.source }.forEach { (source, ls) ->
                    add(buildJsonObject {
                        source?.let { put("id", it) }
                        put("name", sourceOf(source)?.str("name") ?: "—"); put("is_cash", isCash(source))
                        put("income", money(ls.sum("income"))); put("refund", money(ls.sum("refund"))); put("expense", "0.00")
                        put("net", money(ls.sum("income") - ls.sum("refund"))); put("count", ls.size)
                    })
                }
            })
        }
    }
}
