/*
 * STAND-IN SERVER (not part of the app): deals. The list (search, group, date filter, pages), the
 * card with its hold, the state actions moving a deal as the server would (draft → in work →
 * reserved / awaiting payment → ready → delivered, cancel and revert), payments (taken through a
 * source, refunded to a source or to the customer's balance, paid from that balance), lines,
 * shipment photos, and the pickers' lists: customers, staff, payment and deal sources. A deal in a
 * holding state holds the products of its lines (reserved, with the deal) until it lets them go or
 * sells them.
 */
package ru.weltalio.standin

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private val STATE_TITLES = mapOf(
    "draft" to "Черновик", "in_work" to "В работе", "reserved" to "В резерве",
    "awaiting_payment" to "Ждёт оплаты", "ready_to_deliver" to "Готова к выдаче",
    "delivered" to "Выдана", "cancelled" to "Отменена",
)
/** The states in which a deal holds its products, as the app's `CurrentDeal.HOLDING_STATES`. */
private val HOLDING = setOf("reserved", "expired", "awaiting_payment", "partial_paid", "ready_to_deliver")
private val GROUPS = mapOf(
    "new" to setOf("draft"), "in_work" to setOf("in_work", "reserved", "awaiting_payment", "ready_to_deliver"),
    "delivered" to setOf("delivered"), "cancelled" to setOf("cancelled"),
)
private val SKIP_REASONS = mapOf(
    "cash_offline" to "Наличные вне системы", "barter" to "Бартер / без денежного обмена",
    "internal" to "Внутрифирменное движение", "other" to "Другое",
)

private fun pageOf(list: List<JsonElement>, page: Int, size: Int) = buildJsonObject {
    put("count", list.size)
    put("next", if (page * size < list.size) JsonPrimitive("?page=${page + 1}") else JsonNull)
    put("results", JsonArray(list.drop((page - 1) * size).take(size)))
}

private fun money(v: BigDecimal) = v.setScale(2).toPlainString()

fun StandInServer.dealsRoutes() {
    val data = store.deals

    fun Call.amount(key: String): BigDecimal =
        str(key)?.replace(',', '.')?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }
            ?: throw fieldError(key, "Введите сумму больше нуля.")

    fun Call.deal(): DealRecord {
        require("deal.view")
        return data.deals.firstOrNull { it.id.toString() == groups[0] && it.company == membership.company }
            ?: throw HttpError(404, "Сделка не найдена.")
    }

    fun Call.customerOf(d: DealRecord) = data.customers.firstOrNull { it.id == d.customer }

    fun Call.dealJson(d: DealRecord) = buildJsonObject {
        put("document", buildJsonObject {
            put("id", d.id); put("doc_number", d.number); put("doc_date", d.date)
            put("status", if (d.state == "delivered") "posted" else "draft")
            put("warehouse", d.warehouse); put("comment", d.comment)
            put("responsible_user", d.responsible)
            put("responsible_user_name", d.responsible?.let { store.users[it]?.fullName }.orEmpty())
            put("lines", buildJsonArray {
                d.lines.forEach { l ->
                    add(buildJsonObject {
                        put("id", l.id); put("product", l.product)
                        put("product_number", (store.products.products.firstOrNull { it.id == l.product }?.number ?: data.products.firstOrNull { it.id == l.product }?.number).orEmpty())
                        put("product_display_name", l.title)
                        put("unit_price", money(l.price)); put("line_total", money(l.total))
                    })
                }
            })
        })
        put("customer", d.customer)
        put("customer_display_name", customerOf(d)?.name ?: d.contactName)
        put("state", d.state); put("state_display", STATE_TITLES.getValue(d.state))
        put("delivery_address", d.deliveryAddress); put("delivery_comment", d.deliveryComment)
        put("reservation_until", d.reservationUntil)
        put("total_amount", money(d.total)); put("paid_amount", money(d.paid))
        put("payment_skip_reason_display", d.skipReason?.let { SKIP_REASONS[it] }.orEmpty())
        put("deal_source", d.source)
        put("deal_source_name", data.dealSources.firstOrNull { it.int("id") == d.source }?.get("name")?.jsonPrimitive?.content.orEmpty())
    }

    // A product of the product store, else one a test added for deals.
    fun Call.product(id: Int) = store.products.products.firstOrNull { it.id == id && it.company == membership.company }
        ?.let { DealProduct(it.id, it.company, it.number, it.name, it.price?.toBigDecimalOrNull() ?: BigDecimal.ZERO) }
        ?: data.products.firstOrNull { it.id == id && it.company == membership.company }
        ?: throw fieldError("product_ids", "Товар $id не найден.")

    fun Call.productIds() = (json["product_ids"] as? JsonArray).orEmpty().map { product(it.jsonPrimitive.intOrNull ?: 0) }

    /** Refuses a product that another deal holds. */
    fun Call.free(products: List<Int?>, d: DealRecord?) = products.filterNotNull().forEach { id ->
        data.deals.firstOrNull { o -> o !== d && o.company == membership.company && o.state in HOLDING && o.lines.any { it.product == id } }
            ?.let { throw fieldError("product_ids", "Товар ${product(id).number} уже в сделке ${it.number}.") }
    }

    fun ProductRecord.isIn(d: DealRecord) = currentDeal?.get("id")?.jsonPrimitive?.intOrNull == d.id

    /** A product of the product store goes back in sale when [d], which held it, lets it go. */
    fun release(id: Int?, d: DealRecord) = store.products.products.firstOrNull { it.id == id && it.company == d.company }
        ?.takeIf { it.isIn(d) }
        ?.let { it.currentDeal = null; it.status = "posted" }

    /**
     * The products of [d]'s lines follow it: reserved with the deal while it holds them, sold when
     * delivered, freed when cancelled. A draft or in-work deal is their current deal but leaves them
     * on sale, unless another deal holds them.
     */
    fun Call.hold(d: DealRecord) {
        val ref = buildJsonObject {
            put("id", d.id); put("number", d.number); put("state", d.state)
            put("state_display", STATE_TITLES.getValue(d.state)); put("customer", customerOf(d)?.name ?: d.contactName)
        }
        d.lines.forEach { l ->
            if (d.state == "cancelled") release(l.product, d)
            else store.products.products.firstOrNull { it.id == l.product && it.company == d.company }
                ?.takeIf { d.state in HOLDING + "delivered" || it.status != "reserved" || it.isIn(d) }
                ?.let {
                    it.currentDeal = ref
                    it.status = when {
                        d.state == "delivered" -> "sold"
                        d.state in HOLDING -> "reserved"
                        it.status == "reserved" -> "posted"
                        else -> it.status
                    }
                }
        }
    }

    fun Call.editable(d: DealRecord) {
        require("deal.manage")
        if (d.state in setOf("ready_to_deliver", "delivered", "cancelled")) throw HttpError(400, "Позиции сделки в этом состоянии не меняются.")
    }

    /** A state action: allowed from [from], moves to [to] and remembers the state it left. */
    fun action(name: String, from: Set<String>, to: String, check: Call.(DealRecord) -> Unit = {}) =
        route("POST", "/documents/deals/{id}/$name/") {
            val d = deal()
            require("deal.manage")
            if (d.state !in from) throw HttpError(400, "Действие недоступно: сделка «${STATE_TITLES[d.state]}».")
            if (to in HOLDING) free(d.lines.map { it.product }, d)
            check(d)
            d.history += d.state
            d.state = to
            hold(d)
            dealJson(d)
        }

    route("GET", "/documents/deals/") {
        require("deal.view")
        val search = query["search"]?.trim().orEmpty()
        val group = query["group"]?.let { GROUPS[it] }
        val range = query["cf.date"]?.split("..")
        val list = data.deals.filter { d ->
            d.company == membership.company && (group == null || d.state in group) &&
                (search.isEmpty() || d.number.contains(search, true) || (customerOf(d)?.name ?: d.contactName).contains(search, true)) &&
                (range == null || if (range.size == 2) d.date in range[0]..range[1] else d.date.startsWith(range[0]))
        }.sortedByDescending { it.id }
        val page = query["page"]?.toIntOrNull() ?: 1
        pageOf(list.map { d ->
            buildJsonObject {
                put("document", buildJsonObject { put("id", d.id); put("doc_number", d.number); put("doc_date", d.date) })
                put("customer_display_name", customerOf(d)?.name ?: d.contactName)
                put("state", d.state); put("state_display", STATE_TITLES.getValue(d.state))
                put("total_amount", money(d.total)); put("paid_amount", money(d.paid))
            }
        }, page, query["page_size"]?.toIntOrNull() ?: 30)
    }

    fun Call.newDeal(products: List<DealProduct>, customer: Int?): DealRecord {
        require("deal.manage")
        free(products.map { it.id }, null)
        val c = customer?.let { id -> data.customers.firstOrNull { it.id == id && it.company == membership.company } ?: throw fieldError("customer", "Клиент не найден.") }
        val id = data.nextId()
        return DealRecord(id, membership.company, "S-%05d".format(id), c?.name.orEmpty(), c?.phone.orEmpty(),
            products.map { DealLine(it.name, 1, data.nextLineId(), it.id, it.price) }).also {
            it.customer = c?.id
            it.responsible = user.id
            data.deals += it
        }
    }

    route("POST", "/documents/deals/") {
        val d = newDeal(productIds(), json["customer"]?.jsonPrimitive?.intOrNull ?: throw fieldError("customer", "Выберите клиента."))
        d.warehouse = json["warehouse"]?.jsonPrimitive?.intOrNull
        d.deliveryAddress = str("delivery_address").orEmpty()
        d.deliveryComment = str("delivery_comment").orEmpty()
        d.source = json["deal_source"]?.jsonPrimitive?.intOrNull
        hold(d)
        201 to dealJson(d)
    }

    route("POST", "/documents/deals/quick_reserve/") {
        val products = productIds().ifEmpty { throw fieldError("product_ids", "Выберите товары.") }
        val d = newDeal(products, json["customer"]?.jsonPrimitive?.intOrNull)
        d.history += listOf("draft", "in_work")
        d.state = "reserved"
        d.reservationUntil = LocalDate.now().plusDays(3).toString()
        hold(d)
        201 to dealJson(d)
    }

    route("GET", "/documents/deals/{id}/") { dealJson(deal()) }

    route("PATCH", "/documents/deals/{id}/") {
        val d = deal()
        require("deal.manage")
        json.forEach { (key, v) ->
            val text = (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
            when (key) {
                "comment" -> d.comment = text.orEmpty()
                "delivery_address" -> d.deliveryAddress = text.orEmpty()
                "delivery_comment" -> d.deliveryComment = text.orEmpty()
                "customer" -> d.customer = text?.toInt()?.also { id ->
                    if (data.customers.none { it.id == id && it.company == membership.company }) throw fieldError("customer", "Клиент не найден.")
                }
                "responsible_user" -> d.responsible = text?.toInt()?.also { id ->
                    if (store.users[id]?.memberships?.any { it.company == membership.company && it.active } != true) throw fieldError("responsible_user", "Сотрудник не найден.")
                }
                "deal_source" -> d.source = text?.toInt()
                else -> throw fieldError(key, "Поле не меняется.")
            }
        }
        hold(d)
        dealJson(d)
    }

    route("POST", "/documents/deals/{id}/hold/") {
        val d = deal()
        val holder = d.heldBy?.takeIf { it != user.id }
        if (holder != null) {
            throw HttpError(409, buildJsonObject {
                put("detail", "Сделку сейчас ведёт другой сотрудник.")
                put("held_by", store.users[holder]?.fullName.orEmpty())
            })
        }
        d.heldBy = user.id
        buildJsonObject { put("held_by_me", true); put("held_by", user.fullName.orEmpty()) }
    }

    route("DELETE", "/documents/deals/{id}/hold/") {
        val d = deal()
        if (d.heldBy == user.id) d.heldBy = null
        buildJsonObject { put("held_by_me", false); put("held_by", "") }
    }

    action("take_to_work", setOf("draft"), "in_work")
    action("mark_awaiting_payment", setOf("in_work", "reserved"), "awaiting_payment")
    action("deliver", setOf("ready_to_deliver"), "delivered")
    action("cancel", STATE_TITLES.keys - setOf("delivered", "cancelled"), "cancelled")
    action("reserve", setOf("in_work", "awaiting_payment", "reserved"), "reserved") { d ->
        if (d.lines.isEmpty()) throw HttpError(400, "В сделке нет товаров.")
        val days = json["days"]?.jsonPrimitive?.intOrNull ?: 3
        if (days !in 1..30) throw fieldError("days", "Резерв — от 1 до 30 дней.")
        d.reservationUntil = LocalDate.now().plusDays(days.toLong()).toString()
    }
    action("mark_ready", setOf("in_work", "reserved", "awaiting_payment"), "ready_to_deliver") { d ->
        if (d.lines.isEmpty()) throw HttpError(400, "В сделке нет товаров.")
        val reason = str("payment_skip_reason")
        if (reason != null && reason !in SKIP_REASONS) throw fieldError("payment_skip_reason", "Неизвестная причина.")
        if (d.paid < d.total && reason == null) throw HttpError(400, "Сделка не оплачена: укажите причину выдачи без оплаты.")
        d.skipReason = reason
    }

    route("POST", "/documents/deals/{id}/revert_state/") {
        val d = deal()
        require("deal.manage")
        if (d.state == "cancelled") free(d.lines.map { it.product }, d)
        d.state = d.history.removeLastOrNull() ?: throw HttpError(400, "Откатывать некуда.")
        if (d.state != "reserved") d.reservationUntil = null
        if (d.state != "ready_to_deliver") d.skipReason = null
        hold(d)
        dealJson(d)
    }

    route("POST", "/documents/deals/{id}/register_payment/") {
        val d = deal()
        require("deal.manage")
        val source = json["source"]?.jsonPrimitive?.intOrNull
        if (data.paymentSources.none { it.int("id") == source && it.text("company") == membership.company }) throw fieldError("source", "Выберите источник оплаты.")
        val amount = amount("amount")
        if (d.state == "cancelled") throw HttpError(400, "Сделка отменена.")
        d.paid += amount
        store.documents.record(d.company, "income", source, d.number, "deal", d.customer, amount, user.fullName.orEmpty(), str("comment").orEmpty())
        dealJson(d)
    }

    route("POST", "/documents/deals/{id}/refund_payment/") {
        val d = deal()
        require("deal.manage")
        val amount = if (str("amount").isNullOrBlank()) d.paid else amount("amount")
        if (amount > d.paid || amount.signum() == 0) throw fieldError("amount", "Вернуть можно не больше оплаченного (${money(d.paid)}).")
        val source = json["source"]?.jsonPrimitive?.intOrNull
        if (source == null) {
            // Without a source the money stays with the shop, on the customer's balance.
            (customerOf(d) ?: throw fieldError("source", "У сделки нет клиента: выберите источник.")).balance += amount
        } else if (data.paymentSources.none { it.int("id") == source && it.text("company") == membership.company }) {
            throw fieldError("source", "Источник не найден.")
        } else store.documents.record(d.company, "refund", source, d.number, "deal", d.customer, amount, user.fullName.orEmpty())
        d.paid -= amount
        dealJson(d)
    }

    route("POST", "/documents/deals/{id}/pay_from_balance/") {
        val d = deal()
        require("deal.manage")
        val c = customerOf(d) ?: throw HttpError(400, "У сделки нет клиента.")
        val amount = amount("amount")
        if (amount > c.balance) throw fieldError("amount", "На балансе клиента ${money(c.balance)}.")
        c.balance -= amount
        d.paid += amount
        dealJson(d)
    }

    route("POST", "/documents/deals/{id}/add_lines/") {
        val d = deal()
        editable(d)
        productIds().also { free(it.map { p -> p.id }, d) }.forEach { d.lines += DealLine(it.name, 1, data.nextLineId(), it.id, it.price) }
        hold(d)
        dealJson(d)
    }

    fun Call.line(d: DealRecord) = d.lines.firstOrNull { it.id == json["line_id"]?.jsonPrimitive?.intOrNull }
        ?: throw fieldError("line_id", "Позиция не найдена.")

    route("POST", "/documents/deals/{id}/remove_line/") {
        val d = deal()
        editable(d)
        val l = line(d)
        d.lines.remove(l)
        if (d.lines.none { it.product == l.product }) release(l.product, d)
        dealJson(d)
    }

    route("POST", "/documents/deals/{id}/set_line/") {
        val d = deal()
        editable(d)
        val l = line(d)
        str("unit_price")?.let { l.price = it.replace(',', '.').toBigDecimalOrNull()?.takeIf { p -> p.signum() >= 0 } ?: throw fieldError("unit_price", "Неверная цена.") }
        str("name")?.let { l.title = it.trim().ifEmpty { throw fieldError("name", "Обязательное поле.") } }
        dealJson(d)
    }

    route("POST", "/documents/deals/{id}/new_product/") {
        val d = deal()
        editable(d)
        val name = required("name").trim()
        val price = str("price")?.replace(',', '.')?.toBigDecimalOrNull() ?: throw fieldError("price", "Неверная цена.")
        val p = store.products.add(membership.company, name) { this.price = price.toPlainString(); d.warehouse?.let { warehouse = it } }
        d.lines += DealLine(p.name, 1, data.nextLineId(), p.id, price)
        hold(d)
        dealJson(d)
    }

    fun Call.photosJson(d: DealRecord) = buildJsonObject {
        put("photos", buildJsonArray {
            d.photos.forEach { name ->
                add(buildJsonObject { put("name", name); put("url", "/api/v1/documents/deals/${d.id}/photos/$name/"); put("size", data.photoBytes[name]?.size ?: 0) })
            }
        })
    }

    route("GET", "/documents/deals/{id}/photos/") { photosJson(deal()) }

    route("POST", "/documents/deals/{id}/photos/") {
        val d = deal()
        require("deal.manage")
        val file = formParts().firstOrNull { it.name == "file" && it.bytes.isNotEmpty() } ?: throw fieldError("file", "Файл не передан.")
        val name = data.nextPhotoName(d.id)
        data.photoBytes[name] = file.bytes
        d.photos += name
        photosJson(d)
    }

    route("GET", "/documents/deals/{id}/photos/{name}/") {
        data.photoBytes[groups[1].takeIf { it in deal().photos }] ?: throw HttpError(404, "Не найдено.")
    }

    route("DELETE", "/documents/deals/{id}/photos/{name}/") {
        val d = deal()
        require("deal.manage")
        if (!d.photos.remove(groups[1])) throw HttpError(404, "Снимок не найден.")
        data.photoBytes.remove(groups[1])
        photosJson(d)
    }

    fun Call.options(list: List<JsonObject>) =
        pageOf(list.filter { it.text("company") == membership.company }, 1, 100)

    route("GET", "/payments/sources/") { options(data.paymentSources) }
    route("GET", "/payments/deal-sources/") { options(data.dealSources) }

    route("GET", "/customers/") {
        require("deal.view")
        val search = query["search"].orEmpty()
        pageOf(data.customers.filter { it.company == membership.company && (it.name.contains(search, true) || it.phone.contains(search)) }
            .map { c -> buildJsonObject { put("id", c.id); put("display_name", c.name); put("phone", c.phone) } }, 1, 30)
    }

    route("POST", "/customers/") {
        require("deal.manage")
        val c = Customer((data.customers.maxOfOrNull { it.id } ?: 0) + 1, membership.company, required("full_name").trim(), str("phone").orEmpty())
        data.customers += c
        201 to buildJsonObject { put("id", c.id); put("display_name", c.name); put("phone", c.phone) }
    }

    route("GET", "/tenancy/memberships/") {
        val company = membership.company
        pageOf(store.users.values.filter { u -> u.memberships.any { it.company == company && it.active } }.sortedBy { it.id }.map { u ->
            buildJsonObject { put("id", u.id); put("user_id", u.id); put("full_name", u.fullName.orEmpty()); put("phone", u.phone) }
        }, 1, 200)
    }
}

private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content.orEmpty()
