/*
 * STAND-IN SERVER (not part of the app): products and what hangs on them. Products, their photos,
 * video, comments, shelves and change history live per company in memory; the catalog of cars
 * (makes, models, generations, bodies, engines) and the warehouses come from the seed; print jobs
 * queue on workstations (registered by the desktop print agent, so seeded). Receipts and deals
 * add products and movement rows through [ProductsData] when their areas join.
 */
package ru.weltalio.standin

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Serializable
data class CatalogEntry(val id: Int, val kind: String, val name: String, val parent: Int? = null)

@Serializable
data class WarehouseRecord(val id: Int, val company: String, val name: String, @SerialName("is_active") val active: Boolean = true)

@Serializable
data class Workstation(
    val id: Int,
    val company: String,
    val name: String,
    @SerialName("is_active") val active: Boolean = true,
    @SerialName("is_approved") val approved: Boolean = true,
    @SerialName("printer_name") var printer: String = "",
    @SerialName("available_printers") val printers: List<String> = emptyList(),
    @SerialName("is_online") val online: Boolean = true,
)

/** One vehicle the part fits: ids from the catalog. */
data class CarFit(val brand: Int, val model: Int? = null, val generation: Int? = null, val body: Int? = null, val engine: Int? = null)

class PhotoRecord(val id: Int, var sortOrder: Int, var bytes: ByteArray, var version: Int = 1)

class ProductRecord(
    val id: Int,
    val company: String,
    var number: String,
    var name: String,
    var type: String = "part",
    var status: String = "posted",
    var price: String? = null,
    var installCost: String? = null,
    var costPrice: String? = null,
    var shelfCode: String = "",
    var description: String? = null,
    var note: String? = null,
    var marking: String? = null,
    var producer: String = "",
    var producerNumber: String = "",
    var crossNumbers: List<String> = emptyList(),
    var position: String = "",
    var color: String = "",
    var conditionRating: Int? = null,
    var goodsCategory: String? = null,
    var donor: Int? = null,
    var donorNumber: String = "",
    var fits: List<CarFit> = emptyList(),
    var warehouse: Int = 0,
    var quantity: Int = 1,
) {
    val photos = mutableListOf<PhotoRecord>()
    var video: ByteArray? = null
    var deletedAt: String? = null
    var version = 1
    var readyForSale = true
    /** Deal holding the product (set by the deals area): id, number, state. */
    var currentDeal: JsonObject? = null
}

class HistoryRecord(val id: Int, val product: Int, val user: String, val action: String, val field: String?, val old: String?, val new: String?, val at: String = Instant.now().toString())

class PrintJob(val workstation: Int, val kind: String, val ids: List<Int>)

class ProductsData {
    val products = mutableListOf<ProductRecord>()
    val history = mutableListOf<HistoryRecord>()
    /** Product id → movement rows (documents that moved it), added by the areas that post them. */
    val movement = mutableMapOf<Int, MutableList<JsonObject>>()
    val catalog = mutableListOf<CatalogEntry>()
    val warehouses = mutableListOf<WarehouseRecord>()
    val workstations = mutableListOf<Workstation>()
    val printJobs = mutableListOf<PrintJob>()
    private var nextId = 0

    @Serializable
    private class Seed(
        @SerialName("car_catalog") val catalog: List<CatalogEntry> = emptyList(),
        val warehouses: List<WarehouseRecord> = emptyList(),
        val workstations: List<Workstation> = emptyList(),
    )

    /** Empties what the app creates and reads the reference lists from the seed's text. */
    fun load(seedText: String) {
        products.clear(); history.clear(); movement.clear(); printJobs.clear(); nextId = 1000
        val seed = Json { ignoreUnknownKeys = true }.decodeFromString(Seed.serializer(), seedText)
        catalog.clear(); catalog += seed.catalog
        warehouses.clear(); warehouses += seed.warehouses
        workstations.clear(); workstations += seed.workstations.map { it.copy() }
    }

    fun newId() = ++nextId

    /** A new product of [company] with the next article number. */
    fun add(company: String, name: String, setup: ProductRecord.() -> Unit = {}): ProductRecord {
        val id = newId()
        return ProductRecord(id, company, id.toString(), name).apply(setup).also { products += it }
    }

    fun log(p: ProductRecord, user: String, action: String, field: String? = null, old: String? = null, new: String? = null) {
        history += HistoryRecord(newId(), p.id, user, action, field, old, new)
    }
}

fun StandInServer.productsRoutes() {
    val data = store.products

    fun Call.product(id: String): ProductRecord {
        require("product.view")
        return data.products.firstOrNull { it.id.toString() == id && it.company == membership.company }
            ?: throw HttpError(404, "Не найдено.")
    }

    fun Call.editable(id: String) = product(id).also { require("product.edit") }

    fun catalogName(id: Int?) = data.catalog.firstOrNull { it.id == id }?.name.orEmpty()

    fun photoUrl(p: ProductRecord, ph: PhotoRecord, thumb: Boolean) =
        "/media/products/${p.id}/${ph.id}${if (thumb) "-thumb" else ""}-v${ph.version}.jpg"

    /** Keeps the photo's bytes at its current addresses, the full one and the thumbnail. */
    fun keepPhoto(p: ProductRecord, ph: PhotoRecord) = listOf(false, true).forEach { store.keep(photoUrl(p, ph, it), ph.bytes) }

    fun sortedPhotos(p: ProductRecord) = p.photos.sortedWith(compareBy({ it.sortOrder }, { it.id }))

    fun listJson(p: ProductRecord) = buildJsonObject {
        put("id", p.id)
        put("product_number", p.number)
        put("display_name", p.name)
        put("full_display_name", "${p.name} ${p.producerNumber}".trim())
        put("goods_category", p.goodsCategory)
        put("warehouse", p.warehouse)
        put("thumbnail_url", sortedPhotos(p).firstOrNull()?.let { photoUrl(p, it, true) }.orEmpty())
        put("producer", p.producer)
        put("producer_number", p.producerNumber)
        put("cross_numbers", JsonArray(p.crossNumbers.map(::JsonPrimitive)))
        put("donor", p.donor)
        put("donor_number", p.donorNumber)
        put("price_retail", p.price)
        put("description", p.description)
        put("note", p.note)
        put("shelf_code", p.shelfCode)
        put("receipt_status", p.status)
        put("quantity", p.quantity)
    }

    fun detailJson(p: ProductRecord) = buildJsonObject {
        listJson(p).forEach { (k, v) -> put(k, v) }
        put("name_freetext", p.name)
        put("cost_price", p.costPrice)
        put("install_cost", p.installCost)
        put("marking", p.marking)
        put("condition_rating", p.conditionRating)
        put("public_url", "/p/${p.company}/${p.number}/")
        when (p.type) {
            "part" -> put("part", buildJsonObject {
                put("producer", p.producer); put("producer_number", p.producerNumber)
                put("position", p.position); put("color", p.color)
                put("cross_numbers", JsonArray(p.crossNumbers.map(::JsonPrimitive)))
            })
            "wheel" -> put("wheel", buildJsonObject { put("rim_producer", p.producer) })
            "service" -> put("service", buildJsonObject { put("duration_minutes", 30) })
        }
        put("photos", JsonArray(sortedPhotos(p).map { ph ->
            buildJsonObject {
                put("id", ph.id); put("product", p.id); put("sort_order", ph.sortOrder)
                put("effective_url", photoUrl(p, ph, false)); put("thumbnail_url", photoUrl(p, ph, true))
            }
        }))
        put("video_url", if (p.video != null) "/media/products/${p.id}/video.mp4" else null)
        put("applicability", JsonArray(p.fits.mapIndexed { i, f ->
            buildJsonObject {
                put("id", i + 1)
                put("brand_name", catalogName(f.brand)); put("model_name", catalogName(f.model))
                put("generation_name", catalogName(f.generation)); put("body_name", catalogName(f.body))
                put("engine_name", catalogName(f.engine)); put("engine_matters", f.engine != null)
            }
        }))
        put("current_deal", p.currentDeal ?: JsonNull)
        put("deleted_at", p.deletedAt)
        put("version", p.version)
        put("is_ready_for_sale", p.readyForSale)
    }

    /** Values of a filter column `cf.<key>` for a product. */
    fun columnValues(p: ProductRecord, key: String): List<String> = when (key) {
        "name" -> listOf(p.name)
        "brand" -> p.fits.map { catalogName(it.brand) }
        "model" -> p.fits.map { catalogName(it.model) }
        "body" -> p.fits.map { catalogName(it.body) }
        "engine" -> p.fits.map { catalogName(it.engine) }
        "donor_number" -> listOf(p.donorNumber)
        "any_number" -> listOf(p.producerNumber) + p.crossNumbers
        "producer" -> listOf(p.producer)
        "marking" -> listOfNotNull(p.marking)
        "description" -> listOfNotNull(p.description)
        "shelf_code" -> listOf(p.shelfCode)
        else -> emptyList()
    }.filter { it.isNotBlank() }

    fun price(p: ProductRecord) = p.price?.toDoubleOrNull()

    /** The list filters the app sends, without paging and receipt status. */
    fun Call.filtered(): List<ProductRecord> {
        require("product.view")
        val q = query["q"]?.lowercase()
        return data.products.filter { p ->
            p.company == membership.company &&
                (q == null || listOf(p.name, p.number, p.producerNumber).any { it.lowercase().contains(q) }) &&
                (query["type"] == null || p.type == query["type"]) &&
                (query["donor"] == null || p.donor.toString() == query["donor"]) &&
                query.filterKeys { it.startsWith("cf.") }.all { (k, v) ->
                    val col = k.removePrefix("cf.")
                    if (col == "price") {
                        val lo = v.substringBefore('-').toDoubleOrNull()
                        val hi = v.substringAfter('-').toDoubleOrNull()
                        val pr = price(p)
                        pr != null && (lo == null || pr >= lo) && (hi == null || pr <= hi)
                    } else columnValues(p, col).any { it.lowercase().contains(v.lowercase()) }
                }
        }
    }

    fun Call.page(list: List<ProductRecord>): JsonObject {
        val byStatus = query["receipt_status"]?.let { s -> list.filter { it.status == s } }
            ?: list.filter { it.status != "deleted" }
        val sorted = when (query["ordering"]) {
            "price_retail" -> byStatus.sortedBy { price(it) ?: 0.0 }
            "-price_retail" -> byStatus.sortedByDescending { price(it) ?: 0.0 }
            else -> byStatus.sortedByDescending { it.id }
        }
        val page = query["page"]?.toIntOrNull() ?: 1
        val size = query["page_size"]?.toIntOrNull() ?: 50
        val slice = sorted.drop((page - 1) * size).take(size)
        return buildJsonObject {
            put("count", sorted.size)
            put("next", if (page * size < sorted.size) "?page=${page + 1}" else null)
            put("results", JsonArray(slice.map { listJson(it) }))
        }
    }

    route("GET", "/products/") { page(filtered()) }

    route("GET", "/products/search-by-applicability/") {
        val ids = listOf("brand", "model", "generation", "body", "engine").map { query[it]?.toIntOrNull() }
        if (ids[0] == null) throw fieldError("brand", "Обязательное поле.")
        page(filtered().filter { p ->
            p.fits.any { f ->
                listOf(f.brand, f.model, f.generation, f.body, f.engine).zip(ids).all { (have, want) -> want == null || have == want }
            }
        })
    }

    route("GET", "/products/group-counts/") {
        val list = filtered()
        val counts = list.groupingBy { it.status }.eachCount()
        buildJsonObject {
            listOf("posted", "reserved", "draft", "sold", "written_off", "deleted").forEach { put(it, counts[it] ?: 0) }
            put("all", list.count { it.status != "deleted" })
        }
    }

    route("GET", "/products/column-values/") {
        val column = query["column"] ?: throw fieldError("column", "Обязательное поле.")
        val q = query["q"]?.lowercase()
        JsonArray(filtered().flatMap { columnValues(it, column) }.distinct().sorted()
            .filter { q == null || it.lowercase().contains(q) }.map(::JsonPrimitive))
    }

    route("GET", "/products/by-barcode/") {
        require("product.view")
        val code = (query["code"] ?: throw fieldError("code", "Обязательное поле.")).trim()
        val own = data.products.filter { it.company == membership.company }
            .filter { query["include_deleted"] == "1" || it.status != "deleted" }
        // A shelf sticker reads S + the shelf's digits.
        val shelfCode = code.uppercase().replace("-", "").let { if (it.startsWith("S") && it.drop(1).all(Char::isDigit)) it.drop(1) else it }
        val shelf = own.filter { it.shelfCode.isNotEmpty() && it.shelfCode.replace("-", "") == shelfCode }
        val article = code.uppercase().substringAfterLast('B').trimStart('0')
        val byNumber = own.filter { p ->
            p.number == code || (article.isNotEmpty() && article.all(Char::isDigit) && p.number == article) ||
                p.producerNumber.equals(code, true) || p.crossNumbers.any { it.equals(code, true) }
        }
        when {
            shelf.isNotEmpty() -> buildJsonObject { put("kind", "shelf"); put("products", JsonArray(shelf.map { listJson(it) })) }
            byNumber.isNotEmpty() -> buildJsonObject { put("kind", "product"); put("products", JsonArray(byNumber.map { listJson(it) })) }
            else -> buildJsonObject { put("kind", "not_found"); put("products", JsonArray(emptyList())) }
        }
    }

    route("GET", "/products/digit-suggest/") {
        require("product.view")
        val name = query["name"].orEmpty().trim().lowercase()
        val exclude = query["exclude"]?.toIntOrNull()
        val same = data.products.filter {
            it.company == membership.company && it.id != exclude && it.producerNumber.isNotEmpty() &&
                it.name.lowercase() == name
        }
        JsonArray(same.groupBy { it.producerNumber }.map { (number, list) ->
            val src = list.first()
            buildJsonObject {
                put("number", number)
                put("cross_numbers", JsonArray(src.crossNumbers.map(::JsonPrimitive)))
                put("producer", src.producer)
                put("confirmations", list.size)
                put("price_typical", list.mapNotNull { price(it) }.sorted().let { if (it.isEmpty()) null else it[it.size / 2].toString() })
                put("motor_ok", query["donor"] == null || list.any { it.donor.toString() == query["donor"] })
                put("src", buildJsonObject {
                    put("product_id", src.id); put("product_number", src.number); put("display_name", src.name)
                    put("donor_number", src.donorNumber)
                })
            }
        }.sortedByDescending { it["confirmations"]!!.jsonPrimitive.intOrNull })
    }

    // Number recognition: the stand-in can't read photos, so the "recognised" candidates are the
    // producer numbers already known for products of the same name, each with its count.
    route("POST", "/products/{id}/recognize-number/") {
        val p = editable(groups[0])
        val photo = (json["photo"] as? JsonPrimitive)?.intOrNull
        if (p.photos.none { it.id == photo }) throw fieldError("photo", "Фото не найдено.")
        buildJsonObject { put("task_id", "ocr-${p.id}") }
    }

    route("GET", "/products/recognize-number-result/") {
        val id = query["task"]?.removePrefix("ocr-") ?: throw fieldError("task", "Обязательное поле.")
        val p = product(id)
        val known = data.products.filter { it.company == p.company && it.id != p.id && it.name.equals(p.name, true) && it.producerNumber.isNotEmpty() }
        buildJsonObject {
            // The result is ready at once: there is no queue, so any task id of the form
            // ocr-<product id> gives status done straight away.
            put("status", "done")
            put("candidates", JsonArray(known.groupBy { it.producerNumber }.map { (number, list) ->
                buildJsonObject {
                    put("number", number); put("score", 1.0 * list.size / known.size)
                    put("known", true); put("occurrences", list.size)
                    put("cars", JsonArray(list.flatMap { it.fits }.map { JsonPrimitive("${catalogName(it.brand)} ${catalogName(it.model)}".trim()) }.distinct()))
                }
            }))
        }
    }

    route("GET", "/products/{id}/") { detailJson(product(groups[0])) }

    route("PATCH", "/products/{id}/") {
        val p = editable(groups[0])
        val who = user.fullName.orEmpty()
        (json["version"] as? JsonPrimitive)?.intOrNull?.let {
            if (it != p.version) throw HttpError(409, "Карточку уже изменили. Откройте её заново.")
        }
        fun text(key: String, current: String?, apply: (String?) -> Unit) {
            if (!json.containsKey(key)) return
            val new = str(key)?.takeIf { it.isNotEmpty() }
            if (key == "price_retail" || key == "cost_price") require("product.price_manage")
            // History names the part's fields as the server's edit log does: part.<field>.
            val field = if (key in setOf("producer", "producer_number", "position", "color")) "part.$key" else key
            apply(new)
            if (new != current) data.log(p, who, "field_updated", field, current, new)
        }
        text("name_freetext", p.name) { p.name = it ?: throw fieldError("name_freetext", "Обязательное поле.") }
        text("price_retail", p.price) { p.price = it }
        text("cost_price", p.costPrice) { p.costPrice = it }
        text("install_cost", p.installCost) { p.installCost = it }
        text("description", p.description) { p.description = it }
        text("note", p.note) { p.note = it }
        text("marking", p.marking) { p.marking = it }
        text("producer", p.producer) { p.producer = it.orEmpty() }
        text("producer_number", p.producerNumber) { p.producerNumber = it.orEmpty() }
        text("position", p.position) { p.position = it.orEmpty() }
        text("color", p.color) { p.color = it.orEmpty() }
        text("goods_category", p.goodsCategory) { p.goodsCategory = it }
        text("condition_rating", p.conditionRating?.toString()) { p.conditionRating = it?.toIntOrNull() }
        text("shelf_code", p.shelfCode) { p.shelfCode = it.orEmpty() }
        (json["cross_numbers"] as? JsonArray)?.let { arr -> p.crossNumbers = arr.mapNotNull { it.jsonPrimitive.contentOrNull } }
        bool("is_ready_for_sale")?.let { p.readyForSale = it }
        p.version++
        detailJson(p)
    }

    route("POST", "/products/{id}/assign-shelf/") {
        val p = product(groups[0])
        // The server keeps shelves in their dashed form: "S0115010106" and "0115010106" are
        // "01-15-01-01-06".
        val raw = str("code").orEmpty().trim().uppercase()
        val digits = raw.dropWhile { !it.isDigit() }
        val code = if ('-' !in raw && digits.isNotEmpty() && digits.all(Char::isDigit) && digits.length % 2 == 0) {
            digits.chunked(2).joinToString("-")
        } else raw
        if (code.isNotEmpty() && !Regex("[0-9A-Z]{2}(-[0-9A-Z]{2}){1,4}").matches(code)) {
            throw fieldError("code", "Неверный код полки.")
        }
        data.log(p, user.fullName.orEmpty(), "field_updated", "shelf_address", p.shelfCode, code)
        p.shelfCode = code
        detailJson(p)
    }

    route("GET", "/products/{id}/same/") {
        val p = product(groups[0])
        val same = data.products.filter {
            it.company == p.company && it.id != p.id && it.status != "deleted" &&
                p.producerNumber.isNotEmpty() && it.producerNumber.equals(p.producerNumber, true)
        }
        buildJsonObject { put("count", same.size); put("products", JsonArray(same.map { listJson(it) })) }
    }

    route("GET", "/products/{id}/history/") {
        val p = product(groups[0])
        JsonArray(data.history.filter { it.product == p.id }.reversed().map { h ->
            buildJsonObject {
                put("id", h.id); put("user_name", h.user); put("action_type", h.action)
                put("field_name", h.field); put("old_value", h.old); put("new_value", h.new); put("action_at", h.at)
            }
        })
    }

    route("GET", "/products/{id}/movement/") {
        val p = product(groups[0])
        buildJsonObject { put("rows", JsonArray(data.movement[p.id].orEmpty())) }
    }

    route("POST", "/products/photos/") {
        val form = multipart()
        val p = editable(form.fields["product"].orEmpty())
        val image = form.files["image"] ?: throw fieldError("image", "Обязательное поле.")
        val order = form.fields["sort_order"]?.toIntOrNull() ?: ((p.photos.maxOfOrNull { it.sortOrder } ?: -1) + 1)
        val photo = PhotoRecord(data.newId(), order, image).also { p.photos += it }
        keepPhoto(p, photo)
        data.log(p, user.fullName.orEmpty(), "photo_add")
        201 to buildJsonObject { put("id", photo.id); put("product", p.id); put("sort_order", photo.sortOrder) }
    }

    fun Call.photo(id: String): Pair<ProductRecord, PhotoRecord> {
        require("product.edit")
        val p = data.products.firstOrNull { p -> p.company == membership.company && p.photos.any { it.id.toString() == id } }
            ?: throw HttpError(404, "Не найдено.")
        return p to p.photos.first { it.id.toString() == id }
    }

    route("POST", "/products/photos/{id}/rotate/") {
        val (p, ph) = photo(groups[0])
        val degrees = (json["degrees"] as? JsonPrimitive)?.intOrNull ?: 90
        if (degrees % 90 != 0) throw fieldError("degrees", "Поворот кратен 90°.")
        // The stored picture is not actually turned. Only the version goes up, so the same bytes
        // are kept again under new full and thumbnail addresses, and any multiple of 90, including
        // 0, is accepted.
        ph.version++
        keepPhoto(p, ph)
        buildJsonObject { put("id", ph.id) }
    }

    route("PATCH", "/products/photos/{id}/") {
        val (p, ph) = photo(groups[0])
        multipart().fields["sort_order"]?.toIntOrNull()?.let { ph.sortOrder = it }
        buildJsonObject { put("id", ph.id); put("product", p.id); put("sort_order", ph.sortOrder) }
    }

    route("DELETE", "/products/photos/{id}/") {
        val (p, ph) = photo(groups[0])
        p.photos -= ph
        data.log(p, user.fullName.orEmpty(), "photo_delete")
        null
    }

    route("POST", "/products/{id}/video/") {
        val p = editable(groups[0])
        p.video = multipart().files["video"] ?: throw fieldError("video", "Обязательное поле.")
        data.log(p, user.fullName.orEmpty(), "video_add")
        buildJsonObject { put("video_url", store.keep("/media/products/${p.id}/video.mp4", p.video!!)) }
    }

    route("DELETE", "/products/{id}/video/") {
        val p = editable(groups[0])
        p.video = null
        null
    }

    route("GET", "/warehouses/") {
        buildJsonObject {
            put("results", JsonArray(data.warehouses.filter { it.company == membership.company }.map {
                buildJsonObject { put("id", it.id); put("name", it.name); put("is_active", it.active) }
            }))
        }
    }

    fun Call.catalog(kind: String, parentKey: String?) = buildJsonObject {
        val search = query["search"]?.lowercase()
        val parent = parentKey?.let { query[it]?.toIntOrNull() }
        put("results", JsonArray(data.catalog.filter {
            it.kind == kind && (parentKey == null || it.parent == parent) &&
                (search == null || it.name.lowercase().contains(search))
        }.take(query["page_size"]?.toIntOrNull() ?: 50).map { buildJsonObject { put("id", it.id); put("name", it.name) } }))
    }

    route("GET", "/catalog/car-brands/") { catalog("brand", null) }
    route("GET", "/catalog/car-models/") { catalog("model", "brand") }
    route("GET", "/catalog/car-generations/") { catalog("generation", "model") }
    route("GET", "/catalog/car-bodies/") { catalog("body", null) }
    route("GET", "/catalog/car-engines/") { catalog("engine", null) }

    fun Call.workstation(id: String) = data.workstations.firstOrNull { it.id.toString() == id && it.company == membership.company }
        ?: throw HttpError(404, "Не найдено.")

    route("GET", "/devices/") {
        buildJsonObject {
            put("results", JsonArray(data.workstations.filter { it.company == membership.company }.map {
                buildJsonObject {
                    put("id", it.id); put("name", it.name); put("is_active", it.active); put("is_approved", it.approved)
                    put("printer_name", it.printer); put("is_online", it.online)
                    put("available_printers", JsonArray(it.printers.map(::JsonPrimitive)))
                }
            }))
        }
    }

    route("PATCH", "/devices/{id}/") {
        val ws = workstation(groups[0])
        val printer = str("printer_name").orEmpty()
        if (printer !in ws.printers) throw fieldError("printer_name", "Нет такого принтера.")
        ws.printer = printer
        buildJsonObject { put("id", ws.id); put("printer_name", ws.printer) }
    }

    route("POST", "/devices/{id}/print/") {
        val ws = workstation(groups[0])
        val ids = (json["ids"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull }.orEmpty()
        if (ids.isEmpty()) throw fieldError("ids", "Обязательное поле.")
        // The job is only added to printJobs; nothing in this file sends it to a printer or takes
        // it off the list.
        data.printJobs += PrintJob(ws.id, str("kind").orEmpty(), ids)
        201 to buildJsonObject { put("queued", ids.size) }
    }

    route("GET", "/printing/products/labels.html") {
        require("product.view")
        val ids = query["ids"].orEmpty().split(',').mapNotNull { it.toIntOrNull() }
        val labels = data.products.filter { it.id in ids && it.company == membership.company }
        ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" +
            labels.joinToString("") { "<div class=\"label\">${it.number} ${it.name}</div>" } + "</body></html>").toByteArray()
    }
}

/** A multipart/form-data body: text fields and file parts (bytes). */
class MultipartForm(val fields: Map<String, String>, val files: Map<String, ByteArray>)

fun Call.multipart(): MultipartForm {
    val parts = formParts()
    return MultipartForm(
        parts.filter { it.filename == null }.associate { it.name to it.text },
        parts.filter { it.filename != null }.associate { it.name to it.bytes },
    )
}
