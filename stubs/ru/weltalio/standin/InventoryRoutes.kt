/*
 * STAND-IN SERVER (not part of the app): inventory counts. A count takes as expected stock the
 * products in sale on its warehouse (and shelves, when it names some) at the moment it starts;
 * scans are recorded against that stock, and completing it stores what was missing or unexpected.
 * Moving the missing products puts them on the shelf the app names.
 */
package ru.weltalio.standin

import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class InventoryRecord(
    val id: Int,
    val company: String,
    val warehouse: Int,
    val type: String,
    val shelves: List<String>,
    val comment: String,
    val expected: List<Int>,
) {
    val number = "ИНВ-$id"
    val date: String = LocalDate.now().toString()
    var status = "in_progress"
    val counted = mutableListOf<Int>()
    val unexpected = mutableListOf<Int>()
    var summary: JsonObject? = null
}

class InventoryData {
    val counts = mutableListOf<InventoryRecord>()
    private var nextId = 0
    fun clear() { counts.clear(); nextId = 0 }
    fun newId() = ++nextId
}

/** A shelf code without dashes and case, as the app's scanner may send either form. */
fun shelfKey(code: String) = code.uppercase().replace("-", "")

fun StandInServer.inventoryRoutes() {
    val data = store.inventory
    val products = store.products
    val types = mapOf("partial_warehouse" to "Часть склада (по полкам)", "parts_only" to "Автозапчасти", "wheels_only" to "Шины и диски")

    fun Call.count(id: String) = data.counts.firstOrNull { it.id.toString() == id && it.company == membership.company }
        ?: throw HttpError(404, "Не найдено.")
    fun product(id: Int) = products.products.first { it.id == id }
    fun brief(id: Int) = product(id).let { p ->
        buildJsonObject { put("id", p.id); put("product_number", p.number); put("name", p.name); put("shelf", p.shelfCode); put("thumb", "") }
    }
    fun missing(c: InventoryRecord) = c.expected.filter { it !in c.counted }

    fun json(c: InventoryRecord) = buildJsonObject {
        put("document", buildJsonObject {
            put("id", c.id); put("doc_number", c.number); put("doc_date", c.date); put("status", c.status)
            put("warehouse", c.warehouse); put("comment", c.comment)
            put("warehouse_name", products.warehouses.firstOrNull { it.id == c.warehouse }?.name.orEmpty())
        })
        put("inventory_type", c.type); put("inventory_type_display", types[c.type].orEmpty())
        put("selection_filter", if (c.shelves.isEmpty()) JsonObject(emptyMap()) else buildJsonObject { put("shelves", JsonArray(c.shelves.map(::JsonPrimitive))) })
        put("discrepancy_summary", c.summary ?: JsonNull)
    }

    route("GET", "/documents/inventories/") {
        require("doc.view")
        val status = query["cf.status"].orEmpty()
        val all = data.counts.filter { it.company == membership.company && (status.isEmpty() || it.status == status) }.sortedByDescending { it.id }
        val page = query["page"]?.toIntOrNull() ?: 1
        val size = query["page_size"]?.toIntOrNull() ?: 30
        buildJsonObject {
            put("count", all.size)
            put("next", if (page * size < all.size) "/documents/inventories/?page=${page + 1}" else null)
            put("results", JsonArray(all.drop((page - 1) * size).take(size).map(::json)))
        }
    }

    route("POST", "/documents/inventories/") {
        require("doc.inventory")
        val type = required("inventory_type").takeIf { it in types } ?: throw fieldError("inventory_type", "Неизвестный тип.")
        val warehouse = str("warehouse")?.toIntOrNull()
            ?.takeIf { w -> products.warehouses.any { it.id == w && it.company == membership.company } }
            ?: throw fieldError("warehouse", "Выберите склад.")
        val shelves = (json["selection_filter"]?.jsonObject?.get("shelves")?.jsonArray ?: JsonArray(emptyList()))
            .map { (it as JsonPrimitive).content }
        val expected = products.products.filter { p ->
            p.company == membership.company && p.status == "posted" && p.warehouse == warehouse &&
                (shelves.isEmpty() || shelves.any { shelfKey(it) == shelfKey(p.shelfCode) }) &&
                when (type) { "parts_only" -> p.type == "part"; "wheels_only" -> p.type != "part"; else -> true }
        }.map { it.id }
        val c = InventoryRecord(data.newId(), membership.company, warehouse, type, shelves, str("comment").orEmpty(), expected)
        data.counts += c
        201 to json(c)
    }

    route("GET", "/documents/inventories/{id}/") { require("doc.view"); json(count(groups[0])) }

    fun Call.open(): InventoryRecord {
        require("doc.inventory")
        return count(groups[0]).also { if (it.status != "in_progress") throw HttpError(400, "Инвентаризация уже закрыта.") }
    }

    route("POST", "/documents/inventories/{id}/scan/") {
        val c = open()
        val pid = str("product")?.toIntOrNull()
            ?.takeIf { id -> products.products.any { it.id == id && it.company == c.company } }
            ?: throw fieldError("product", "Товар не найден.")
        val result = when {
            pid in c.counted || pid in c.unexpected -> "duplicate"
            pid in c.expected -> "expected".also { c.counted += pid }
            else -> "unexpected".also { c.unexpected += pid }
        }
        buildJsonObject { put("result", result); put("counted", c.counted.size); put("expected_total", c.expected.size); put("product", brief(pid)) }
    }

    route("GET", "/documents/inventories/{id}/progress/") {
        require("doc.view")
        val c = count(groups[0])
        buildJsonObject {
            put("expected_total", c.expected.size); put("counted", c.counted.size)
            put("unexpected_count", c.unexpected.size); put("missing_count", missing(c).size)
            put("recent", JsonArray(c.counted.reversed().take(20).map(::brief)))
            put("unexpected_items", JsonArray(c.unexpected.map(::brief)))
        }
    }

    route("POST", "/documents/inventories/{id}/unscan/") {
        val c = open()
        val pid = str("product")?.toIntOrNull()
        c.counted.remove(pid); c.unexpected.remove(pid)
        buildJsonObject { put("counted", c.counted.size) }
    }

    route("POST", "/documents/inventories/{id}/complete/") {
        val c = open()
        c.status = "completed"
        c.summary = buildJsonObject {
            put("expected_total", c.expected.size); put("counted_total", c.counted.size)
            put("missing_count", missing(c).size); put("unexpected_count", c.unexpected.size)
            put("missing", JsonArray(missing(c).map(::brief))); put("unexpected", JsonArray(c.unexpected.map(::brief)))
        }
        json(c)
    }

    route("POST", "/documents/inventories/{id}/cancel/") { val c = open(); c.status = "cancelled"; json(c) }

    route("POST", "/documents/inventories/{id}/move-missing/") {
        require("doc.inventory")
        val c = count(groups[0])
        if (c.status != "completed") throw HttpError(400, "Сначала завершите инвентаризацию.")
        val shelf = required("shelf")
        val moved = missing(c).map(::product).filter { it.shelfCode != shelf }
        moved.forEach { it.shelfCode = shelf }
        buildJsonObject { put("moved", moved.size); put("shelf", shelf) }
    }
}
