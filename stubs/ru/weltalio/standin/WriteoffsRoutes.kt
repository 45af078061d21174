/*
 * STAND-IN SERVER (not part of the app): write-offs. A write-off lists products in sale of its
 * company; posting it takes them out of stock (status "written_off"), unposting puts them back.
 */
package ru.weltalio.standin

import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

class WriteoffRecord(val id: Int, val company: String, val warehouse: Int, val reason: String, val comment: String) {
    val number = "СП-$id"
    val date: String = LocalDate.now().toString()
    var status = "draft"
    /** Line id → product id. */
    val lines = mutableListOf<Pair<Int, Int>>()
}

class WriteoffsData {
    val writeoffs = mutableListOf<WriteoffRecord>()
    private var nextId = 0
    fun clear() { writeoffs.clear(); nextId = 0 }
    fun newId() = ++nextId
}

fun StandInServer.writeoffsRoutes() {
    val data = store.writeoffs
    val products = store.products
    val reasons = mapOf("damage" to "Поломка/повреждение", "theft" to "Кража/утеря", "disposal" to "Утилизация",
        "inventory_loss" to "Недостача (по инвентаризации)", "other" to "Другое")

    fun Call.writeoff(id: String) = data.writeoffs.firstOrNull { it.id.toString() == id && it.company == membership.company }
        ?: throw HttpError(404, "Не найдено.")
    fun money(v: Double) = "%.2f".format(java.util.Locale.ROOT, v)

    fun json(w: WriteoffRecord) = buildJsonObject {
        put("document", buildJsonObject {
            put("id", w.id); put("doc_number", w.number); put("doc_date", w.date); put("status", w.status)
            put("warehouse", w.warehouse); put("comment", w.comment)
            put("warehouse_name", products.warehouses.firstOrNull { it.id == w.warehouse }?.name.orEmpty())
            put("lines", JsonArray(w.lines.map { (lineId, pid) ->
                val p = products.products.first { it.id == pid }
                val price = p.price?.toDoubleOrNull() ?: 0.0
                buildJsonObject {
                    put("id", lineId); put("product", p.id); put("product_number", p.number)
                    put("product_display_name", p.name); put("unit_price", money(price))
                    put("line_total", money(price * p.quantity)); put("issues", JsonArray(emptyList()))
                    put("product_thumbnail_url", JsonNull); put("product_shelf_code", p.shelfCode)
                }
            }))
        })
        put("reason", w.reason); put("reason_display", reasons[w.reason].orEmpty())
    }

    /** Products of the ids in [key] that can be written off: the company's, in sale. */
    fun Call.inSale(key: String) = (json[key]?.jsonArray ?: throw fieldError(key, "Обязательное поле.")).map { el ->
        val id = el.jsonPrimitive.intOrNull
        products.products.firstOrNull { it.id == id && it.company == membership.company && it.status == "posted" }
            ?: throw fieldError(key, "Товар $id нельзя списать.")
    }

    route("GET", "/documents/writeoffs/") {
        require("doc.view")
        val status = query["cf.status"].orEmpty()
        val q = query["search"]?.lowercase().orEmpty()
        val all = data.writeoffs.filter { it.company == membership.company && (status.isEmpty() || it.status == status) }
            .filter { q.isEmpty() || it.number.lowercase().contains(q) || it.comment.lowercase().contains(q) }
            .sortedByDescending { it.id }
        val page = query["page"]?.toIntOrNull() ?: 1
        val size = query["page_size"]?.toIntOrNull() ?: 30
        buildJsonObject {
            put("count", all.size)
            put("next", if (page * size < all.size) "/documents/writeoffs/?page=${page + 1}" else null)
            put("results", JsonArray(all.drop((page - 1) * size).take(size).map(::json)))
        }
    }

    route("POST", "/documents/writeoffs/") {
        require("doc.writeoff")
        val warehouse = str("warehouse")?.toIntOrNull()
            ?.takeIf { w -> products.warehouses.any { it.id == w && it.company == membership.company } }
            ?: throw fieldError("warehouse", "Выберите склад.")
        val picked = inSale("product_ids")
        val w = WriteoffRecord(data.newId(), membership.company, warehouse, str("reason")?.takeIf { it in reasons } ?: "other", str("comment").orEmpty())
        picked.forEach { w.lines += data.newId() to it.id }
        data.writeoffs += w
        201 to json(w)
    }

    route("GET", "/documents/writeoffs/{id}/") { require("doc.view"); json(writeoff(groups[0])) }

    fun Call.draft() = writeoff(groups[0]).also {
        require("doc.writeoff")
        if (it.status != "draft") throw HttpError(400, "Списание уже проведено.")
    }

    route("POST", "/documents/writeoffs/{id}/add_lines/") {
        val w = draft()
        val added = inSale("product_ids").filter { p -> w.lines.none { it.second == p.id } }
        added.forEach { w.lines += data.newId() to it.id }
        buildJsonObject { put("added", added.size); put("writeoff", json(w)) }
    }

    route("POST", "/documents/writeoffs/{id}/remove_line/") {
        val w = draft()
        if (!w.lines.removeIf { it.first.toString() == str("line_id") }) throw HttpError(404, "Строка не найдена.")
        json(w)
    }

    route("POST", "/documents/writeoffs/{id}/post_doc/") {
        val w = draft()
        if (w.lines.isEmpty()) throw HttpError(400, "В списании нет товаров.")
        val lines = w.lines.map { (_, pid) -> products.products.first { it.id == pid } }
        lines.firstOrNull { it.status != "posted" }?.let { throw HttpError(400, "Товар ${it.number} уже не в продаже.") }
        lines.forEach { it.status = "written_off" }
        w.status = "posted"
        json(w)
    }

    route("POST", "/documents/writeoffs/{id}/unpost_doc/") {
        require("doc.writeoff")
        val w = writeoff(groups[0])
        if (w.status != "posted") throw HttpError(400, "Списание не проведено.")
        w.lines.forEach { (_, pid) -> products.products.first { it.id == pid }.status = "posted" }
        w.status = "draft"
        json(w)
    }
}
