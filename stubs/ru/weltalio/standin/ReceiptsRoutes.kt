/*
 * STAND-IN SERVER (not part of the app): receipts (goods intake). Receipts, their lines,
 * supplies, donors and the digitization of a receipt live per company in memory. Products made
 * at the intake station go into the product store ([ProductsData]) as drafts of their receipt;
 * posting the receipt puts them in stock (with a movement row), unposting takes them out again.
 * Warehouses and the car catalog are the product store's reference lists.
 */
package ru.weltalio.standin

import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ReceiptLineRecord(val id: Int, val product: Int)

class ReceiptRecord(
    val id: Int,
    val company: String,
    var number: String,
    val date: String,
    val warehouse: Int,
    val supply: Int?,
    val donor: Int?,
    val goodsCategory: String,
    val comment: String,
    val responsible: Int,
) {
    var status = "draft"
    val lines = mutableListOf<ReceiptLineRecord>()
}

class SupplyRecord(val id: Int, val company: String, val name: String, val supplierName: String)

class DonorRecord(
    val id: Int, val company: String, val number: String, val supply: Int, val brand: Int, val model: Int,
    val year: Int?, val cost: String?, var vin: String?, var note: String?,
) {
    var status = "new"
    val photos = mutableListOf<Int>()
    /** The rest of the donor form as sent ([DONOR_FORM] keys: generation, mileage, drive, gearbox, colour, …). */
    var form = JsonObject(emptyMap())
}

class DigitizationRecord(var stage: String, var worker: Int, var done: Boolean, var deadline: String?, var manualBalls: Int?, var comment: String)

class ReceiptsData {
    val receipts = mutableListOf<ReceiptRecord>()
    val supplies = mutableListOf<SupplyRecord>()
    val donors = mutableListOf<DonorRecord>()
    val digitization = mutableMapOf<Int, DigitizationRecord>()
    /** Company slug → its settings (seed key `company_settings`). */
    val settings = mutableMapOf<String, JsonObject>()
    private var nextId = 0

    /** Empties what the app creates and reads the company settings from the seed's text. */
    fun load(seedText: String) {
        receipts.clear(); supplies.clear(); donors.clear(); digitization.clear(); nextId = 0
        settings.clear()
        (Json.parseToJsonElement(seedText).jsonObject["company_settings"] as? JsonObject)
            ?.forEach { (slug, v) -> settings[slug] = v.jsonObject }
    }

    fun newId() = ++nextId
}

private val STAGES = mapOf("photo" to "На фото", "digit" to "На оцифровке", "pricing" to "На проценке", "avito" to "Проведён на Авито")

fun StandInServer.receiptsRoutes() {
    val data = store.receipts
    val products = store.products

    fun catalogName(id: Int?) = products.catalog.firstOrNull { it.id == id }?.name.orEmpty()
    fun warehouseName(id: Int) = products.warehouses.firstOrNull { it.id == id }?.name.orEmpty()
    fun donorNumber(id: Int?) = data.donors.firstOrNull { it.id == id }?.number.orEmpty()
    fun supplyName(id: Int?) = data.supplies.firstOrNull { it.id == id }?.name.orEmpty()
    fun lineProducts(r: ReceiptRecord) = r.lines.mapNotNull { l -> products.products.firstOrNull { it.id == l.product }?.let { l to it } }
    fun lineTotal(p: ProductRecord) = (p.price?.toDoubleOrNull() ?: 0.0) * p.quantity
    fun money(v: Double) = "%.2f".format(java.util.Locale.ROOT, v)
    fun total(r: ReceiptRecord) = money(lineProducts(r).sumOf { lineTotal(it.second) })

    fun Call.receipt(id: String): ReceiptRecord =
        data.receipts.firstOrNull { it.id.toString() == id && it.company == membership.company }
            ?: throw HttpError(404, "Не найдено.")

    fun matches(r: ReceiptRecord, search: String?): Boolean {
        val q = search?.trim()?.lowercase().orEmpty()
        return q.isEmpty() || listOf(r.number, r.comment, supplyName(r.supply), donorNumber(r.donor)).any { it.lowercase().contains(q) }
    }

    fun docBrief(r: ReceiptRecord) = buildJsonObject {
        put("id", r.id); put("doc_number", r.number); put("doc_date", r.date); put("status", r.status)
        put("warehouse_name", warehouseName(r.warehouse)); put("comment", r.comment)
    }

    fun detailJson(r: ReceiptRecord) = buildJsonObject {
        put("document", buildJsonObject {
            docBrief(r).forEach { (k, v) -> put(k, v) }
            put("warehouse", r.warehouse)
            put("lines", JsonArray(lineProducts(r).map { (l, p) ->
                buildJsonObject {
                    put("id", l.id); put("product", p.id); put("product_number", p.number)
                    put("product_display_name", p.name); put("unit_price", p.price ?: "0")
                    put("line_total", money(lineTotal(p))); put("issues", JsonArray(emptyList()))
                    put("product_thumbnail_url", JsonNull); put("product_shelf_code", p.shelfCode)
                }
            }))
            put("responsible_user", r.responsible)
            put("responsible_user_name", store.users[r.responsible]?.fullName.orEmpty())
        })
        put("supply", r.supply); put("supply_name", supplyName(r.supply))
        put("donor", r.donor); put("donor_number_display", donorNumber(r.donor))
        put("goods_category", r.goodsCategory); put("overhead_costs", "0.00"); put("lines_total", total(r))
    }

    route("GET", "/documents/receipts/") {
        require("doc.view")
        val status = query["status"].orEmpty()
        val all = data.receipts.filter { it.company == membership.company && matches(it, query["search"]) }
            .filter { status.isEmpty() || it.status == status }.sortedByDescending { it.id }
        val page = query["page"]?.toIntOrNull() ?: 1
        val size = query["page_size"]?.toIntOrNull() ?: 30
        val slice = all.drop((page - 1) * size).take(size)
        buildJsonObject {
            put("count", all.size)
            put("next", if (page * size < all.size) "/documents/receipts/?page=${page + 1}" else null)
            put("results", JsonArray(slice.map { r ->
                buildJsonObject {
                    put("document", docBrief(r)); put("supply_name", supplyName(r.supply))
                    put("donor_number_display", donorNumber(r.donor)); put("goods_category", r.goodsCategory)
                    put("lines_total", total(r))
                }
            }))
        }
    }

    route("GET", "/documents/receipts/group-counts/") {
        require("doc.view")
        val mine = data.receipts.filter { it.company == membership.company && matches(it, query["search"]) }
        buildJsonObject {
            listOf("draft", "posted", "cancelled").forEach { s -> put(s, mine.count { it.status == s }) }
            put("all", mine.size)
        }
    }

    route("POST", "/documents/receipts/") {
        require("doc.receipt")
        val warehouse = str("warehouse")?.toIntOrNull()
            ?.takeIf { w -> products.warehouses.any { it.id == w && it.company == membership.company } }
            ?: throw fieldError("warehouse", "Выберите склад.")
        val supply = str("supply")?.toIntOrNull()
        if (supply != null && data.supplies.none { it.id == supply && it.company == membership.company }) throw fieldError("supply", "Поставка не найдена.")
        val id = data.newId()
        val r = ReceiptRecord(
            id, membership.company, str("doc_number")?.trim()?.ifEmpty { null } ?: "P-$id", LocalDate.now().toString(),
            warehouse, supply, str("donor")?.toIntOrNull(), str("goods_category") ?: "used", str("comment").orEmpty(), user.id,
        )
        data.receipts += r
        201 to detailJson(r)
    }

    route("GET", "/documents/receipts/{id}/") { require("doc.view"); detailJson(receipt(groups[0])) }

    route("POST", "/documents/receipts/{id}/post_doc/") {
        require("doc.receipt")
        val r = receipt(groups[0])
        if (r.status != "draft") throw HttpError(400, "Провести можно только черновик.")
        if (r.lines.isEmpty()) throw HttpError(400, "В поступлении нет товаров.")
        val twin = data.receipts.firstOrNull { it.company == r.company && it.id != r.id && it.status == "posted" && it.number == r.number }
        if (twin != null && bool("force_dup") != true) {
            throw HttpError(409, buildJsonObject {
                put("detail", "Поступление с номером ${r.number} уже проведено (${twin.date}).")
                put("code", "duplicate")
            })
        }
        r.status = "posted"
        lineProducts(r).forEach { (_, p) ->
            p.status = "posted"
            products.movement.getOrPut(p.id) { mutableListOf() } += buildJsonObject {
                put("document_type", "receipt"); put("document_id", r.id); put("document_number", r.number)
                put("at", r.date); put("quantity", p.quantity); put("warehouse_name", warehouseName(r.warehouse))
            }
        }
        detailJson(r)
    }

    route("POST", "/documents/receipts/{id}/unpost_doc/") {
        require("doc.receipt")
        val r = receipt(groups[0])
        if (r.status != "posted") throw HttpError(400, "Поступление не проведено.")
        r.status = "draft"
        lineProducts(r).forEach { (_, p) ->
            p.status = "draft"
            products.movement[p.id]?.removeAll { it["document_type"]?.jsonPrimitive?.contentOrNull == "receipt" && it["document_id"]?.jsonPrimitive?.intOrNull == r.id }
        }
        detailJson(r)
    }

    fun digitizationJson(r: ReceiptRecord, d: DigitizationRecord) = buildJsonObject {
        put("worker", d.worker); put("worker_name", store.users[d.worker]?.fullName.orEmpty())
        put("stage", d.stage); put("stage_display", STAGES[d.stage].orEmpty()); put("done", d.done)
        put("deadline", d.deadline); put("manual_balls", d.manualBalls)
        put("auto_balls", r.lines.size); put("items_count", r.lines.size)
        put("balls", d.manualBalls ?: r.lines.size); put("comment", d.comment)
    }

    route("GET", "/documents/receipts/{id}/digitization/") {
        val r = receipt(groups[0])
        data.digitization[r.id]?.let { digitizationJson(r, it) } ?: JsonNull
    }

    route("PATCH", "/documents/receipts/{id}/digitization/") {
        require("doc.receipt")
        val r = receipt(groups[0])
        val d = data.digitization.getOrPut(r.id) {
            DigitizationRecord("photo", user.id, false, LocalDate.now().plusDays(3).toString(), null, "")
        }
        str("stage")?.let { if (it !in STAGES) throw fieldError("stage", "Неизвестный этап.") else d.stage = it }
        str("worker")?.toIntOrNull()?.let { d.worker = it }
        bool("done")?.let { d.done = it }
        str("deadline")?.let { d.deadline = it }
        str("manual_balls")?.toIntOrNull()?.let { d.manualBalls = it }
        str("comment")?.let { d.comment = it }
        digitizationJson(r, d)
    }

    route("GET", "/donors/supplies/") {
        val q = query["search"]?.trim()?.lowercase().orEmpty()
        buildJsonObject {
            put("results", JsonArray(data.supplies.filter { it.company == membership.company }
                .filter { q.isEmpty() || "${it.name} ${it.supplierName}".lowercase().contains(q) }
                .sortedByDescending { it.id }.map { s ->
                    buildJsonObject { put("id", s.id); put("name", s.name); put("supplier_name", s.supplierName) }
                }))
        }
    }

    route("POST", "/donors/supplies/") {
        require("doc.receipt")
        val s = SupplyRecord(data.newId(), membership.company, required("name").trim(), str("supplier_name").orEmpty().trim())
        data.supplies += s
        201 to buildJsonObject { put("id", s.id); put("name", s.name); put("supplier_name", s.supplierName) }
    }

    fun donorJson(d: DonorRecord) = buildJsonObject {
        put("id", d.id); put("donor_number", d.number); put("brand", d.brand); put("brand_name", catalogName(d.brand))
        put("model", d.model); put("model_name", catalogName(d.model)); put("year", d.year)
        put("supply", d.supply); put("supply_name", supplyName(d.supply)); put("cost", d.cost)
        put("vin", d.vin); put("note", d.note); put("status", d.status)
        put("status_display", DONOR_STATUSES[d.status].orEmpty())
        d.form.forEach { (k, v) -> put(k, v) }
        listOf("generation", "body", "engine").forEach { k -> put("${k}_name", catalogName((d.form[k] as? JsonPrimitive)?.intOrNull)) }
        DONOR_CHOICES.forEach { (k, titles) -> put("${k}_display", titles[(d.form[k] as? JsonPrimitive)?.contentOrNull].orEmpty()) }
        // The parts made from the donor, counted from the product store.
        val parts = products.products.filter { it.company == d.company && it.donor == d.id && it.status != "deleted" }
        put("parts_count", parts.size)
        put("parts_in_stock", parts.count { it.status in setOf("posted", "reserved") })
        put("parts_sold", parts.count { it.status == "sold" })
        put("photos", JsonArray(d.photos.map { buildJsonObject { put("id", it); put("effective_url", "/media/donors/${d.id}/$it.jpg") } }))
    }
    fun Call.donor(id: String?) = data.donors.firstOrNull { it.id.toString() == id && it.company == membership.company }
        ?: throw HttpError(404, "Не найдено.")

    route("GET", "/donors/") {
        val q = query["search"]?.trim()?.lowercase().orEmpty()
        val status = query["status"]
        val all = data.donors.filter { it.company == membership.company && (status == null || it.status == status) }
            .filter { q.isEmpty() || "${it.number} ${catalogName(it.brand)} ${catalogName(it.model)} ${it.vin.orEmpty()}".lowercase().contains(q) }
            .sortedByDescending { it.id }
        val size = query["page_size"]?.toIntOrNull() ?: all.size.coerceAtLeast(1)
        val page = query["page"]?.toIntOrNull() ?: 1
        buildJsonObject {
            put("count", all.size)
            put("next", if (page * size < all.size) "/donors/?page=${page + 1}" else null)
            put("results", JsonArray(all.drop((page - 1) * size).take(size).map(::donorJson)))
        }
    }

    route("POST", "/donors/") {
        require("doc.receipt")
        val supply = str("supply")?.toIntOrNull()?.takeIf { s -> data.supplies.any { it.id == s && it.company == membership.company } }
            ?: throw fieldError("supply", "Выберите поставку.")
        val brand = str("brand")?.toIntOrNull()?.takeIf { b -> products.catalog.any { it.id == b && it.kind == "brand" } }
            ?: throw fieldError("brand", "Выберите марку.")
        val model = str("model")?.toIntOrNull()?.takeIf { m -> products.catalog.any { it.id == m && it.kind == "model" && it.parent == brand } }
            ?: throw fieldError("model", "Выберите модель этой марки.")
        val n = data.donors.count { it.company == membership.company } + 1
        val d = DonorRecord(data.newId(), membership.company, str("donor_number")?.trim()?.ifEmpty { null } ?: "D-$n", supply, brand, model, str("year")?.toIntOrNull(), str("cost"), str("vin"), str("note"))
        d.form = JsonObject(json.filterKeys { it in DONOR_FORM })
        data.donors += d
        201 to donorJson(d)
    }

    route("GET", "/donors/{id}/") { donorJson(donor(groups[0])) }

    route("PATCH", "/donors/{id}/") {
        require("doc.receipt")
        val d = donor(groups[0])
        str("status")?.let { if (it !in DONOR_STATUSES) throw fieldError("status", "Неверный статус.") else d.status = it }
        if ("note" in json) d.note = str("note")
        if ("vin" in json) d.vin = str("vin")
        donorJson(d)
    }

    route("POST", "/donors/photos/") {
        require("doc.receipt")
        val form = multipart()
        val d = donor(form.fields["donor"])
        val image = form.files["image"] ?: throw fieldError("image", "Обязательное поле.")
        val id = data.newId().also { d.photos += it }
        201 to buildJsonObject { put("id", id); put("effective_url", store.keep("/media/donors/${d.id}/$id.jpg", image)) }
    }

    route("DELETE", "/donors/photos/{id}/") {
        require("doc.receipt")
        val d = data.donors.firstOrNull { d -> d.company == membership.company && d.photos.any { it.toString() == groups[0] } }
            ?: throw HttpError(404, "Не найдено.")
        d.photos.removeAll { it.toString() == groups[0] }
        buildJsonObject { }
    }

    route("POST", "/products/with_receipt/") {
        require("doc.receipt")
        val r = str("receipt")?.let { receipt(it) } ?: throw fieldError("receipt", "Обязательное поле.")
        if (r.status != "draft") throw fieldError("receipt", "Поступление уже проведено.")
        val name = required("name_freetext").trim()
        val part = json["part"] as? JsonObject
        fun JsonObject?.text(key: String) = (this?.get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull.orEmpty()
        val donor = str("donor")?.toIntOrNull()
        val p = products.add(r.company, name) {
            type = str("type") ?: "part"
            status = "draft"
            price = str("price_retail")
            costPrice = str("cost_price")
            description = str("description")
            note = str("note")
            goodsCategory = str("goods_category")
            conditionRating = str("condition_rating")?.toIntOrNull()
            producer = part.text("producer")
            producerNumber = part.text("producer_number")
            position = part.text("position")
            color = part.text("color")
            crossNumbers = (part?.get("cross_numbers") as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
            this.donor = donor
            donorNumber = donorNumber(donor)
            warehouse = str("warehouse")?.toIntOrNull() ?: r.warehouse
            quantity = str("quantity")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        }
        r.lines += ReceiptLineRecord(data.newId(), p.id)
        201 to buildJsonObject {
            put("product", buildJsonObject {
                put("id", p.id); put("product_number", p.number); put("display_name", p.name); put("name_freetext", p.name)
            })
        }
    }

    route("GET", "/products/name-suggestions/") {
        val q = query["q"]?.trim()?.lowercase().orEmpty()
        buildJsonObject {
            put("results", JsonArray(products.products.filter { it.company == membership.company && q.isNotEmpty() && it.name.lowercase().contains(q) }
                .map { it.name }.distinct().take(10).map { n -> buildJsonObject { put("name", n) } }))
        }
    }

    route("GET", "/products/producer-by-brand/") {
        // The producer most often given to parts of donors of this brand.
        val brand = query["brand"]?.toIntOrNull()
        val donorIds = data.donors.filter { it.company == membership.company && it.brand == brand }.map { it.id }.toSet()
        val producer = products.products.filter { it.company == membership.company && it.donor in donorIds && it.producer.isNotEmpty() }
            .groupingBy { it.producer }.eachCount().maxByOrNull { it.value }?.key.orEmpty()
        buildJsonObject { put("producer", producer) }
    }

    route("GET", "/tenancy/company-settings/") {
        data.settings[membership.company] ?: JsonObject(emptyMap())
    }
}

/** The donor statuses the stand-in knows (code → title). */
val DONOR_STATUSES = mapOf("new" to "Новый", "dismantling" to "В разборке", "dismantled" to "Разобран")

/** The donor form's fields kept as sent, besides those [DonorRecord] holds. */
private val DONOR_FORM = setOf(
    "generation", "body", "engine", "mileage_km", "modification", "trim_level", "color", "color_oem_code",
    "steering_side", "drivetrain", "transmission_type", "transmission_model", "description",
)

/** The donor form's choices (code → title). */
private val DONOR_CHOICES = mapOf(
    "steering_side" to mapOf("left" to "Левый", "right" to "Правый"),
    "drivetrain" to mapOf("fwd" to "Передний", "rwd" to "Задний", "awd" to "Полный"),
    "transmission_type" to mapOf("manual" to "Механика", "automatic" to "Автомат", "robot" to "Робот", "cvt" to "Вариатор"),
)
