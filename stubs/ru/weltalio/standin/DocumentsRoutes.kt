/*
 * STAND-IN SERVER (not part of the app): returns, transfers and payments. A return is made from an
 * issued deal's lines and, when posted, puts its products back in stock and records its refund
 * (through a cash register, or onto the customer's balance); a transfer between warehouses moves
 * need_transfer → collecting → awaiting_dispatch → in_transit → completed (received: its products
 * now stand in the target warehouse) or is cancelled; payments are what deals, returns and the
 * cash registers recorded, listed and summed by kind, period and search.
 */
package ru.weltalio.standin

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class DocLine(val id: Int, val product: Int, val number: String, val name: String, val price: BigDecimal)

class ReturnRecord(
    val id: Int, val company: String, val number: String, val deal: DealRecord, val customerName: String,
    val lines: List<DocLine>, val comment: String,
) {
    val date: String = LocalDate.now().toString()
    var status = "draft"
    var refundPayment: Int? = null
    val total: BigDecimal get() = lines.fold(BigDecimal.ZERO) { s, l -> s + l.price }
}

class TransferRecord(
    val id: Int, val company: String, val number: String, val date: String, val from: Int, val to: Int,
    val lines: List<DocLine>, val comment: String, val courier: String,
    /** Names of warehouses outside the product store's list (another branch's), from the seed. */
    val names: Map<Int, String> = emptyMap(),
) {
    var state = "need_transfer"
}

class PaymentRecord(
    val id: Int, val company: String, val kind: String, val source: Int?, val documentNumber: String,
    val documentType: String, val customer: Int?, val amount: BigDecimal, val manager: String, val comment: String = "",
) {
    val paidAt: String = OffsetDateTime.now().withNano(0).toString()
}

class DocumentsData {
    val returns = mutableListOf<ReturnRecord>()
    val transfers = mutableListOf<TransferRecord>()
    val payments = mutableListOf<PaymentRecord>()
    private var ids = 0

    fun newId() = ++ids

    /** Transfers come from the warehouses' own work, so they are seeded; their products join the product store. */
    fun clear() {
        returns.clear(); transfers.clear(); payments.clear(); ids = 0
    }

    /** A transfer as the warehouse system makes it (the app only steps it); its lines join the product store. */
    fun addTransfer(t: JsonObject, products: ProductsData) {
        val company = t.text("company")
        val from = t.int("from_warehouse") ?: 0
        val lines = t["lines"]?.jsonArray.orEmpty().map { it.jsonObject }.map { l ->
            val p = products.add(company, l.text("name")) { warehouse = from; price = l.text("price") }
            DocLine(newId(), p.id, p.number, p.name, BigDecimal(l.text("price")))
        }
        transfers += TransferRecord(newId(), company, t.text("doc_number"), t.text("doc_date"), from,
            t.int("to_warehouse") ?: 0, lines, t.text("comment"), t.text("courier_info"),
            listOf("from", "to").mapNotNull { k -> t.int("${k}_warehouse")?.let { it to t.text("${k}_warehouse_name") } }
                .filter { it.second.isNotEmpty() }.toMap())
    }

    /** A payment through a cash register (or a deal's, a return's refund); kept for the payments list. */
    fun record(company: String, kind: String, source: Int?, documentNumber: String, documentType: String,
               customer: Int?, amount: BigDecimal, manager: String, comment: String = "") =
        PaymentRecord(newId(), company, kind, source, documentNumber, documentType, customer, amount, manager, comment).also { payments += it }
}

private val TRANSFER_STEPS = mapOf(
    "start_collecting" to ("need_transfer" to "collecting"),
    "mark_ready_to_dispatch" to ("collecting" to "awaiting_dispatch"),
    "dispatch" to ("awaiting_dispatch" to "in_transit"),
    "receive" to ("in_transit" to "completed"),
)
private val TRANSFER_TITLES = mapOf(
    "need_transfer" to "Нужно переместить", "collecting" to "Сборка", "awaiting_dispatch" to "Ждёт отправки",
    "in_transit" to "В пути", "completed" to "Принято", "cancelled" to "Отменено",
)

private fun docPage(list: List<JsonElement>, page: Int, size: Int) = buildJsonObject {
    put("count", list.size)
    put("next", if (page * size < list.size) JsonPrimitive("?page=${page + 1}") else JsonNull)
    put("results", JsonArray(list.drop((page - 1) * size).take(size)))
}

private fun money(v: BigDecimal) = v.setScale(2).toPlainString()

fun StandInServer.documentsRoutes() {
    val data = store.documents
    val products = store.products

    fun warehouseName(id: Int?) = products.warehouses.firstOrNull { it.id == id }?.name.orEmpty()

    fun document(id: Int, number: String, date: String, status: String, warehouse: Int?, comment: String, lines: List<DocLine>) =
        buildJsonObject {
            put("id", id); put("doc_number", number); put("doc_date", date); put("status", status)
            put("warehouse", warehouse); put("warehouse_name", warehouseName(warehouse)); put("comment", comment)
            put("lines", buildJsonArray {
                lines.forEach { l ->
                    add(buildJsonObject {
                        put("id", l.id); put("product", l.product); put("product_number", l.number)
                        put("product_display_name", l.name); put("unit_price", money(l.price)); put("line_total", money(l.price))
                    })
                }
            })
        }

    fun returnJson(r: ReturnRecord) = buildJsonObject {
        put("document", document(r.id, r.number, r.date, r.status, r.deal.warehouse, r.comment, r.lines))
        put("origin_deal", r.deal.id); put("origin_deal_number", r.deal.number)
        put("customer_display_name", r.customerName); put("total_amount", money(r.total))
        put("refund_payment", r.refundPayment)
    }

    fun transferJson(t: TransferRecord) = buildJsonObject {
        put("document", document(t.id, t.number, t.date, if (t.state == "completed") "posted" else "draft", t.from, t.comment, t.lines))
        put("state", t.state); put("state_display", TRANSFER_TITLES.getValue(t.state))
        put("from_warehouse", t.from); put("from_warehouse_name", t.names[t.from] ?: warehouseName(t.from))
        put("to_warehouse", t.to); put("to_warehouse_name", t.names[t.to] ?: warehouseName(t.to)); put("courier_info", t.courier)
    }

    fun Call.page() = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    fun Call.search() = query["search"].orEmpty().trim()

    fun Call.aReturn(): ReturnRecord {
        require("deal.view")
        return data.returns.firstOrNull { it.id.toString() == groups[0] && it.company == membership.company }
            ?: throw HttpError(404, "Возврат не найден.")
    }

    route("GET", "/documents/returns/") {
        require("deal.view")
        val q = search()
        docPage(data.returns.filter { it.company == membership.company }
            .filter { q.isEmpty() || listOf(it.number, it.customerName, it.deal.number).any { s -> s.contains(q, true) } }
            .sortedByDescending { it.id }.map { returnJson(it) }, page(), 30)
    }

    route("GET", "/documents/returns/{id}/") { returnJson(aReturn()) }

    route("POST", "/documents/returns/") {
        require("deal.manage")
        val dealId = json["origin_deal"]?.jsonPrimitive?.intOrNull
        val deal = store.deals.deals.firstOrNull { it.id == dealId && it.company == membership.company }
            ?: throw fieldError("origin_deal", "Сделка не найдена.")
        if (deal.state != "delivered") throw fieldError("origin_deal", "Возврат оформляется только по выданной сделке.")
        val ids = (json["product_ids"] as? JsonArray).orEmpty().mapNotNull { it.jsonPrimitive.intOrNull }
        if (ids.isEmpty()) throw fieldError("product_ids", "Выберите товары для возврата.")
        val returned = data.returns.filter { it.deal === deal && it.status != "cancelled" }.flatMap { r -> r.lines.map { it.product } }
        val lines = ids.map { pid ->
            val line = deal.lines.firstOrNull { it.product == pid } ?: throw fieldError("product_ids", "Товара $pid нет в сделке.")
            if (pid in returned) throw fieldError("product_ids", "Товар $pid уже возвращён.")
            DocLine(data.newId(), pid, store.products.products.firstOrNull { it.id == pid }?.number.orEmpty(), line.title, line.price)
        }
        val customer = store.deals.customers.firstOrNull { it.id == deal.customer }?.name ?: deal.contactName
        val number = "ВЗ-%05d".format(data.returns.count { it.company == membership.company } + 1)
        val r = ReturnRecord(data.newId(), membership.company, number, deal, customer, lines, str("comment").orEmpty())
        data.returns += r
        201 to returnJson(r)
    }

    route("POST", "/documents/returns/{id}/post_doc/") {
        val r = aReturn()
        require("deal.manage")
        if (r.status != "draft") throw HttpError(400, "Провести можно только черновик.")
        val source = json["source"]?.jsonPrimitive?.intOrNull
        if (source != null) {
            if (store.deals.paymentSources.none { it.int("id") == source && it.text("company") == membership.company }) throw fieldError("source", "Касса не найдена.")
            r.refundPayment = data.record(r.company, "refund", source, r.number, "return", r.deal.customer, r.total, user.fullName.orEmpty()).id
        } else {
            // Without a cash register the money stays with the shop, on the customer's balance.
            store.deals.customers.firstOrNull { it.id == r.deal.customer }?.let { it.balance += r.total }
        }
        r.lines.forEach { l ->
            products.products.firstOrNull { it.id == l.product && it.company == r.company }?.let { p ->
                p.status = "posted"; p.currentDeal = null
                r.deal.warehouse?.let { p.warehouse = it }
                products.movement.getOrPut(p.id) { mutableListOf() } += buildJsonObject {
                    put("document_type", "return"); put("doc_number", r.number); put("doc_date", r.date); put("quantity", 1)
                }
            }
        }
        r.status = "posted"
        returnJson(r)
    }

    fun Call.transfer(): TransferRecord {
        if (!membership.can("doc.view")) require("doc.transfer")
        return data.transfers.firstOrNull { it.id.toString() == groups[0] && it.company == membership.company }
            ?: throw HttpError(404, "Перемещение не найдено.")
    }

    route("GET", "/documents/transfers/") {
        if (!membership.can("doc.view")) require("doc.transfer")
        val q = search()
        docPage(data.transfers.filter { it.company == membership.company }
            .filter { q.isEmpty() || listOf(it.number, it.names[it.from] ?: warehouseName(it.from), it.names[it.to] ?: warehouseName(it.to)).any { s -> s.contains(q, true) } }
            .sortedByDescending { it.id }.map { transferJson(it) }, page(), 30)
    }

    route("GET", "/documents/transfers/{id}/") { transferJson(transfer()) }

    route("POST", "/documents/transfers/{id}/{step}/") {
        val t = transfer()
        require("doc.transfer")
        val step = groups[1]
        if (step == "cancel") {
            if (t.state in setOf("completed", "cancelled")) throw HttpError(400, "Перемещение уже «${TRANSFER_TITLES[t.state]}».")
            t.state = "cancelled"
        } else {
            val (from, to) = TRANSFER_STEPS[step] ?: throw HttpError(404, "Неизвестное действие.")
            if (t.state != from) throw HttpError(400, "Действие недоступно: перемещение «${TRANSFER_TITLES[t.state]}».")
            t.state = to
            // Received: the products now stand in the target warehouse.
            if (to == "completed") t.lines.forEach { l -> products.products.firstOrNull { it.id == l.product }?.warehouse = t.to }
        }
        transferJson(t)
    }

    fun Call.payments(): List<PaymentRecord> {
        require("fin.payments_manage")
        val q = search()
        val kind = query["payment_kind"].orEmpty()
        val range = query["cf.date"]
        return data.payments.filter { it.company == membership.company }
            .filter { kind.isEmpty() || it.kind == kind }
            .filter { p ->
                val day = p.paidAt.take(10)
                when {
                    range == null -> true
                    ".." in range -> range.split("..").let { (a, b) -> day >= a && day <= b }
                    else -> day.startsWith(range)
                }
            }
            .filter { p ->
                q.isEmpty() || listOf(p.documentNumber, p.comment, p.manager, sourceName(p.source)).any { it.contains(q, true) }
            }
            .sortedWith(compareByDescending<PaymentRecord> { it.paidAt }.thenByDescending { it.id })
    }

    route("GET", "/payments/") {
        docPage(payments().map { p ->
            buildJsonObject {
                put("id", p.id); put("payment_kind", p.kind); put("source_name", sourceName(p.source))
                put("document_number", p.documentNumber); put("document_type", p.documentType); put("customer", p.customer)
                put("amount", money(p.amount)); put("paid_at", p.paidAt); put("comment", p.comment)
                put("status", "done"); put("manager_name", p.manager)
            }
        }, page(), 30)
    }

    route("GET", "/payments/summary/") {
        val list = payments()
        require("fin.sales_analytics")
        fun sum(kind: String) = list.filter { it.kind == kind }.fold(BigDecimal.ZERO) { s, p -> s + p.amount }
        buildJsonObject {
            put("income", money(sum("income"))); put("refund", money(sum("refund"))); put("expense", money(sum("expense")))
            put("total", money(sum("income") - sum("refund") - sum("expense"))); put("count", list.size)
        }
    }
}

private fun StandInServer.sourceName(id: Int?) =
    store.deals.paymentSources.firstOrNull { it.int("id") == id }?.text("name").orEmpty()

private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()
