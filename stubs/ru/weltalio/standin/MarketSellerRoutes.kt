/*
 * STAND-IN SERVER (not part of the app): the parts market, part 2, the seller's side. Listings
 * and goods are those of MarketRoutes.kt (`market.listings`, `market.goods`) filtered by the
 * caller's company; supplies, customers, payments, access levels and listing files are records
 * of [MarketData] that the app creates. Sales, debts, the customer's ledger and the analytics are
 * computed from them; the central bank's rates and the currency list are seeded (`market_rates`).
 */
package ru.weltalio.standin

import java.time.LocalDate
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private val LISTING_KEYS = setOf(
    "title", "brand", "model", "year", "mileage", "vin", "engine", "description", "price", "status", "supply",
    "customer", "sold_date", "japan_total_price", "delivery_moscow", "expenses_moscow", "access_level",
)
private const val MAX_FILE = 12 * 1024 * 1024

fun StandInServer.marketSellerRoutes() {
    val market = store.market

    fun Call.company(): String {
        require("market.access")
        return membership.company
    }
    fun nextId(list: List<MarketListing>) = (list.maxOfOrNull { it.id } ?: 0) + 1
    fun List<MarketListing>.own(company: String, id: Any?) =
        firstOrNull { it.company == company && it.id.toString() == id.toString() } ?: throw HttpError(404, "Не найдено.")
    fun MarketListing.int(key: String) = (fields[key] as? JsonPrimitive)?.intOrNull
    fun MarketListing.num(key: String) = text(key).toDoubleOrNull() ?: 0.0
    fun money(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.US, "%.2f", v)
    fun Call.page(list: List<JsonElement>): JsonObject {
        val page = query["page"]?.toIntOrNull() ?: 1
        val size = query["page_size"]?.toIntOrNull() ?: 20
        return buildJsonObject {
            put("count", list.size)
            put("next", if (page * size < list.size) "?page=${page + 1}" else null)
            put("results", JsonArray(list.drop((page - 1) * size).take(size)))
        }
    }
    fun today() = LocalDate.now().toString()

    // Курс к рублю: свой курс компании, иначе ЦБ.
    fun customRates(company: String) = market.profiles[company]?.get("custom_rates") as? JsonObject ?: JsonObject(emptyMap())
    fun cbr() = market.rates["cbr"] as? JsonObject ?: JsonObject(emptyMap())
    // A currency that is neither in the company's own rates nor in the seeded central bank rates
    // counts as 1.0 to the rouble, the same as RUB.
    fun rate(company: String, currency: String): Double = if (currency == "RUB") 1.0 else
        ((customRates(company)[currency] ?: cbr()[currency]) as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() ?: 1.0

    fun sold(company: String) = market.listings.filter { it.company == company && it.text("status") == "sold" }
    fun paid(listing: MarketListing) = market.payments.filter { it.int("listing") == listing.id }.sumOf { it.num("amount_rub") }
    fun supplyOf(l: MarketListing) = market.supplies.firstOrNull { it.id == l.int("supply") }
    fun customerOf(l: MarketListing) = market.customers.firstOrNull { it.id == l.int("customer") }
    fun cost(l: MarketListing) = l.num("japan_total_price") * rate(l.company, l.text("japan_total_currency").ifEmpty { "JPY" }) +
        l.num("delivery_moscow") * rate(l.company, l.text("delivery_currency").ifEmpty { "RUB" }) +
        l.num("expenses_moscow") * rate(l.company, l.text("expenses_currency").ifEmpty { "RUB" })
    fun listingJson(l: MarketListing) = JsonObject(l.fields + mapOf(
        "supply_name" to JsonPrimitive(supplyOf(l)?.text("name")),
        "sold_to_name" to JsonPrimitive(customerOf(l)?.text("name")),
    ))
    fun kitJson(l: MarketListing) = buildJsonObject {
        put("listing", l.id)
        put("title", l.text("title"))
        put("status", l.text("status"))
        put("sold_date", l.text("sold_date"))
        put("price", money(l.num("price")))
        put("paid", money(paid(l)))
        put("debt", money(l.num("price") - paid(l)))
        put("supply_name", supplyOf(l)?.text("name"))
    }
    fun customerJson(c: MarketListing): JsonObject {
        val kits = sold(c.company).filter { it.int("customer") == c.id }
        return JsonObject(c.fields + mapOf(
            "purchases_count" to JsonPrimitive(kits.size),
            "purchases_total" to JsonPrimitive(money(kits.sumOf { it.num("price") })),
        ))
    }
    /** Только что созданная или изменённая запись: поля из тела, отобранные по [keys]. */
    fun Call.record(keys: Set<String>) = json.filterKeys { it in keys }

    fun Call.saveListing(company: String, existing: MarketListing?): MarketListing {
        val body = record(LISTING_KEYS)
        (body["supply"] as? JsonPrimitive)?.intOrNull?.let { market.supplies.own(company, it) }
        (body["customer"] as? JsonPrimitive)?.intOrNull?.let { market.customers.own(company, it) }
        val listing = existing ?: MarketListing(company, buildJsonObject {
            val id = nextId(market.listings + market.goods)
            put("id", id); put("number", "K-$id"); put("price_currency", "RUB"); put("status", "active")
            put("photos", JsonArray(emptyList())); put("created_at", java.time.Instant.now().toString())
        }).also { market.listings += it }
        var fields = listing.fields + body
        if ((fields["title"] as? JsonPrimitive)?.contentOrNull.isNullOrBlank()) throw fieldError("title", "Обязательное поле.")
        fields = if (fields["status"]?.jsonPrimitive?.contentOrNull == "sold") {
            if ((fields["sold_date"] as? JsonPrimitive)?.contentOrNull.isNullOrBlank()) fields + ("sold_date" to JsonPrimitive(today())) else fields
        } else fields - "sold_date" - "customer"
        listing.fields = JsonObject(fields)
        return listing
    }

    route("GET", "/market/my-listings/") {
        val viewer = company()
        page(market.listings.filter { it.company == viewer && (query["supply"] == null || it.int("supply").toString() == query["supply"]) }
            .sortedByDescending { it.id }.map(::listingJson))
    }
    route("POST", "/market/my-listings/") { 201 to listingJson(saveListing(company(), null)) }
    route("PATCH", "/market/my-listings/{id}/") {
        val viewer = company()
        listingJson(saveListing(viewer, market.listings.own(viewer, groups[0])))
    }
    route("DELETE", "/market/my-listings/{id}/") {
        val listing = market.listings.own(company(), groups[0])
        market.listings -= listing
        market.payments.removeAll { it.int("listing") == listing.id }
        market.files.removeAll { it.int("listing") == listing.id }
        null
    }

    // ── Фото комплекта ──
    fun photosOf(l: MarketListing) = l.fields["photos"]?.jsonArray.orEmpty().map { it.jsonObject }
    fun setPhotos(l: MarketListing, photos: List<JsonObject>) {
        l.fields = JsonObject(l.fields + ("photos" to JsonArray(photos.mapIndexed { i, p -> JsonObject(p + ("sort_order" to JsonPrimitive(i))) })))
    }
    fun ownerOfPhoto(company: String, id: Int?) = market.listings.firstOrNull { l -> l.company == company && photosOf(l).any { it["id"]?.jsonPrimitive?.intOrNull == id } }
        ?: throw HttpError(404, "Фото не найдено.")
    route("POST", "/market/listing-photos/") {
        val viewer = company()
        val parts = formPartsByName()
        val listing = market.listings.own(viewer, parts["listing"]?.second?.decodeToString())
        if (parts["image"]?.second?.isNotEmpty() != true) throw fieldError("image", "Файл не передан.")
        val id = (market.listings.flatMap { photosOf(it) }.maxOfOrNull { it["id"]!!.jsonPrimitive.intOrNull ?: 0 } ?: 0) + 1
        // Every uploaded photo is kept under a .jpg address and given kind photo, whatever file
        // was actually sent.
        val photo = buildJsonObject { put("id", id); put("url", store.keep("/media/market/photos/$id.jpg", parts["image"]!!.second)); put("kind", "photo") }
        setPhotos(listing, photosOf(listing) + photo)
        201 to photosOf(listing).last()
    }
    route("DELETE", "/market/listing-photos/{id}/") {
        val listing = ownerOfPhoto(company(), groups[0].toIntOrNull())
        setPhotos(listing, photosOf(listing).filter { it["id"]?.jsonPrimitive?.content != groups[0] })
        null
    }
    route("POST", "/market/listing-photos/reorder/") {
        val ids = json["ids"]?.jsonArray.orEmpty().map { it.jsonPrimitive.intOrNull }
        val listing = ownerOfPhoto(company(), ids.firstOrNull())
        val photos = photosOf(listing)
        setPhotos(listing, photos.sortedBy { p -> ids.indexOf(p["id"]?.jsonPrimitive?.intOrNull).let { if (it < 0) Int.MAX_VALUE else it } })
        null
    }

    // ── Файлы комплекта ──
    route("GET", "/market/listing-files/") {
        val listing = market.listings.own(company(), query["listing"])
        page(market.files.filter { it.int("listing") == listing.id }.map { it.fields })
    }
    route("POST", "/market/listing-files/") {
        val viewer = company()
        val parts = formPartsByName()
        val listing = market.listings.own(viewer, parts["listing"]?.second?.decodeToString())
        val (name, bytes) = parts["file"] ?: throw fieldError("file", "Файл не передан.")
        if (bytes.size > MAX_FILE) throw fieldError("file", "Файл больше 12 МБ.")
        val ext = name.substringAfterLast('.', "").lowercase()
        val kind = when (ext) {
            "jpg", "jpeg", "png", "gif", "webp", "heic" -> "image"
            "mp4", "mov" -> "video"
            "pdf" -> "pdf"
            "csv", "xls", "xlsx" -> "spreadsheet"
            else -> "other"
        }
        val id = nextId(market.files)
        val file = MarketListing(viewer, buildJsonObject {
            put("id", id); put("listing", listing.id); put("url", store.keep("/media/market/files/$id/$name", bytes))
            put("original_name", name); put("size", bytes.size); put("kind", kind)
            // Читать таблицу стенд умеет только из CSV.
            put("can_preview", ext == "csv")
            put("sort_order", parts["sort_order"]?.second?.decodeToString()?.toIntOrNull() ?: 0)
        })
        market.files += file
        market.fileBytes[id] = bytes
        201 to file.fields
    }
    route("DELETE", "/market/listing-files/{id}/") {
        market.files -= market.files.own(company(), groups[0])
        null
    }
    route("GET", "/market/listing-files/{id}/preview/") {
        val file = market.files.own(company(), groups[0])
        if (file.fields["can_preview"]?.jsonPrimitive?.contentOrNull != "true") throw HttpError(400, "Этот файл нельзя открыть таблицей.")
        val lines = market.fileBytes[file.id]!!.decodeToString().lines().filter { it.isNotBlank() }
        // Each line is split on every ';' and ',' with no handling of quotes, so a quoted cell
        // that holds a comma becomes two cells here.
        val rows = lines.map { it.split(';', ',').map(String::trim) }
        buildJsonObject {
            put("name", file.text("original_name"))
            put("sheets", JsonArray(listOf(buildJsonObject {
                put("name", "Лист 1")
                put("rows", JsonArray(rows.take(50).map { r -> JsonArray(r.take(20).map(::JsonPrimitive)) }))
                put("truncated_rows", rows.size > 50)
                put("truncated_cols", rows.any { it.size > 20 })
            })))
        }
    }

    // ── Поставки ──
    route("GET", "/market/supplies/") {
        val viewer = company()
        page(market.supplies.filter { it.company == viewer }.sortedByDescending { it.id }.map { s ->
            JsonObject(s.fields + ("listings_count" to JsonPrimitive(market.listings.count { it.company == viewer && it.int("supply") == s.id })))
        })
    }
    fun Call.saveSupply(company: String, existing: MarketListing?): MarketListing {
        val s = existing ?: MarketListing(company, buildJsonObject {
            put("id", nextId(market.supplies)); put("created_at", java.time.Instant.now().toString())
        }).also { market.supplies += it }
        s.fields = JsonObject(s.fields + record(setOf("name", "date", "notes", "location")))
        if (s.text("name").isBlank()) throw fieldError("name", "Обязательное поле.").also { if (existing == null) market.supplies -= s }
        return s
    }
    route("POST", "/market/supplies/") { 201 to saveSupply(company(), null).fields }
    route("PATCH", "/market/supplies/{id}/") { val viewer = company(); saveSupply(viewer, market.supplies.own(viewer, groups[0])).fields }
    route("DELETE", "/market/supplies/{id}/") {
        val supply = market.supplies.own(company(), groups[0])
        market.supplies -= supply
        market.listings.filter { it.int("supply") == supply.id }.forEach { it.fields = JsonObject(it.fields + ("supply" to JsonNull)) }
        null
    }

    // ── Покупатели ──
    route("GET", "/market/customers/") {
        val viewer = company()
        page(market.customers.filter { it.company == viewer }.sortedBy { it.text("name") }.map(::customerJson))
    }
    fun Call.saveCustomer(company: String, existing: MarketListing?): MarketListing {
        if (str("name").isNullOrBlank()) throw fieldError("name", "Обязательное поле.")
        val c = existing ?: MarketListing(company, buildJsonObject {
            put("id", nextId(market.customers)); put("created_at", java.time.Instant.now().toString())
        }).also { market.customers += it }
        c.fields = JsonObject(c.fields + record(setOf("name", "kind", "phone", "email", "notes")))
        return c
    }
    route("POST", "/market/customers/") { 201 to customerJson(saveCustomer(company(), null)) }
    route("PATCH", "/market/customers/{id}/") { val viewer = company(); customerJson(saveCustomer(viewer, market.customers.own(viewer, groups[0]))) }
    route("DELETE", "/market/customers/{id}/") {
        market.customers -= market.customers.own(company(), groups[0])
        null
    }
    route("GET", "/market/customers/{id}/ledger/") {
        val viewer = company()
        val c = market.customers.own(viewer, groups[0])
        val mine = market.listings.filter { it.company == viewer && it.int("customer") == c.id }
        val kits = mine.filter { it.text("status") == "sold" }
        val payments = market.payments.filter { p -> kits.any { it.id == p.int("listing") } }
        buildJsonObject {
            put("customer", customerJson(c))
            put("kits", JsonArray(kits.map(::kitJson)))
            put("reserved", JsonArray((mine - kits.toSet()).map { l ->
                buildJsonObject { put("listing", l.id); put("title", l.text("title")); put("price", l.text("price")) }
            }))
            put("payments", JsonArray(payments.map { it.fields }))
            put("totals", buildJsonObject {
                val price = kits.sumOf { it.num("price") }
                val paid = kits.sumOf(::paid)
                put("price", money(price)); put("paid", money(paid)); put("debt", money(price - paid))
                put("kits_sold", kits.size); put("kits_reserved", mine.size - kits.size)
                put("last_payment", payments.maxOfOrNull { it.text("date") })
            })
        }
    }
    route("GET", "/market/customers/{id}/party/") {
        val c = market.customers.own(company(), groups[0])
        buildJsonObject {
            put("name", c.text("name"))
            put("about", c.text("notes"))
            put("contacts", buildJsonObject { listOf("phone", "email").forEach { if (c.text(it).isNotBlank()) put(it, c.text(it)) } })
        }
    }

    // ── Продажи и аналитика ──
    fun saleJson(l: MarketListing) = buildJsonObject {
        listOf("title", "brand", "model", "price", "sold_date").forEach { put(it, l.text(it)) }
        put("id", l.id); put("year", l.int("year")); put("supply", l.int("supply")); put("supply_name", supplyOf(l)?.text("name"))
        put("customer", customerOf(l)?.text("name").orEmpty()); put("customer_phone", customerOf(l)?.text("phone").orEmpty())
        put("photo", photosOf(l).firstOrNull()?.get("url") ?: JsonNull)
    }
    route("GET", "/market/sales/") { page(sold(company()).sortedByDescending { it.text("sold_date") }.map(::saleJson)) }
    route("GET", "/market/sales/summary/") {
        val search = query["search"]?.trim().orEmpty()
        val list = sold(company())
            .filter { search.isEmpty() || it.text("title").contains(search, true) || customerOf(it)?.text("name")?.contains(search, true) == true }
            .filter { query["sold_from"] == null || it.text("sold_date") >= query["sold_from"]!! }
        buildJsonObject { put("count", list.size); put("total", money(list.sumOf { it.num("price") })) }
    }
    route("GET", "/market/analytics/supplies/") {
        val viewer = company()
        fun row(kits: List<MarketListing>) = buildJsonObject {
            val sold = kits.filter { it.text("status") == "sold" }
            val revenue = sold.sumOf { it.num("price") }
            val cost = kits.sumOf(::cost)
            put("total", kits.size); put("sold", sold.size); put("unsold", kits.size - sold.size)
            put("revenue", money(revenue)); put("cost", money(cost)); put("margin", money(revenue - cost))
        }
        val supplies = market.supplies.filter { it.company == viewer }
        buildJsonObject {
            put("supplies", JsonArray(supplies.map { s ->
                JsonObject(row(market.listings.filter { it.company == viewer && it.int("supply") == s.id }) +
                    mapOf("supply" to JsonPrimitive(s.id), "name" to JsonPrimitive(s.text("name")), "date" to JsonPrimitive(s.text("date"))))
            }))
            put("totals", row(market.listings.filter { l -> l.company == viewer && supplies.any { it.id == l.int("supply") } }))
        }
    }

    // ── Мои товары ──
    route("GET", "/market/my-products/") {
        val viewer = company()
        page(market.goods.filter { it.company == viewer }.sortedByDescending { it.id }.map { it.fields })
    }
    fun Call.saveProduct(company: String, existing: MarketListing?): MarketListing {
        val parts = formPartsByName()
        fun part(key: String) = parts[key]?.second?.decodeToString()
        if (part("title").isNullOrBlank()) throw fieldError("title", "Обязательное поле.")
        val product = existing ?: MarketListing(company, buildJsonObject {
            put("id", nextId(market.listings + market.goods)); put("created_at", java.time.Instant.now().toString())
        }).also { market.goods += it }
        val fields = buildJsonObject {
            listOf("kind", "title", "description", "price_currency", "status", "price").forEach { k -> part(k)?.let { put(k, it) } }
            part("quantity")?.toIntOrNull()?.let { put("quantity", it) }
            parts["image"]?.let { put("image_url", store.keep("/media/market/goods/${product.id}-${System.nanoTime()}.jpg", it.second)) }
        }
        product.fields = JsonObject(product.fields + fields)
        return product
    }
    route("POST", "/market/my-products/") { 201 to saveProduct(company(), null).fields }
    route("PATCH", "/market/my-products/{id}/") { val viewer = company(); saveProduct(viewer, market.goods.own(viewer, groups[0])).fields }
    route("DELETE", "/market/my-products/{id}/") {
        market.goods -= market.goods.own(company(), groups[0])
        null
    }

    // ── Платежи ──
    route("GET", "/market/payments/") {
        val viewer = company()
        page(market.payments.filter { it.company == viewer && (query["listing"] == null || it.int("listing").toString() == query["listing"]) }
            .sortedWith(compareByDescending<MarketListing> { it.text("date") }.thenByDescending { it.id }).map { it.fields })
    }
    route("POST", "/market/payments/") {
        val viewer = company()
        val listing = market.listings.own(viewer, str("listing") ?: throw fieldError("listing", "Обязательное поле."))
        val amount = str("amount")?.toDoubleOrNull()?.takeIf { it > 0 } ?: throw fieldError("amount", "Укажите сумму больше нуля.")
        val currency = str("currency") ?: "RUB"
        val rate = if (currency == "RUB") 1.0 else str("rate")?.toDoubleOrNull()?.takeIf { it > 0 } ?: throw fieldError("rate", "Неверный курс.")
        val payment = MarketListing(viewer, buildJsonObject {
            put("id", nextId(market.payments)); put("listing", listing.id); put("listing_title", listing.text("title"))
            put("date", str("date")?.takeIf { it.isNotBlank() } ?: today())
            put("amount", money(amount)); put("currency", currency); put("rate", money(rate)); put("amount_rub", money(amount * rate))
            put("comment", str("comment").orEmpty()); put("created_by_name", user.fullName.orEmpty())
        })
        market.payments += payment
        201 to payment.fields
    }
    route("DELETE", "/market/payments/{id}/") {
        market.payments -= market.payments.own(company(), groups[0])
        null
    }
    route("GET", "/market/payments/pending/") {
        val viewer = company()
        val kits = sold(viewer).filter { it.num("price") - paid(it) > 0.005 }
        buildJsonObject {
            put("pending", JsonArray(kits.map { l ->
                JsonObject(kitJson(l) + mapOf(
                    "seller" to JsonPrimitive(store.companies[viewer]?.name.orEmpty()),
                    "location" to JsonPrimitive(supplyOf(l)?.text("location").orEmpty()),
                ))
            }))
            put("totals", buildJsonObject {
                put("debt", money(kits.sumOf { it.num("price") - paid(it) }))
                put("paid", money(market.payments.filter { it.company == viewer }.sumOf { it.num("amount_rub") }))
            })
        }
    }

    // ── Уровни доступа ──
    fun companyId(slug: String) = store.companies.keys.indexOf(slug) + 1
    fun companyJson(slug: String) = buildJsonObject {
        put("id", companyId(slug)); put("name", store.companies[slug]?.name.orEmpty())
        put("city", (market.profiles[slug]?.get("city") as? JsonPrimitive)?.contentOrNull.orEmpty())
    }
    fun levelJson(l: MarketListing) = JsonObject(l.fields + mapOf(
        "members" to JsonArray(l.fields["member_ids"]?.jsonArray.orEmpty().mapNotNull { id ->
            store.companies.keys.elementAtOrNull((id.jsonPrimitive.intOrNull ?: 0) - 1)?.let(::companyJson)
        }),
        "listings_count" to JsonPrimitive(market.listings.count { it.company == l.company && it.int("access_level") == l.id }),
        "products_count" to JsonPrimitive(market.goods.count { it.company == l.company && it.int("access_level") == l.id }),
    ))
    route("GET", "/market/levels/") { val viewer = company(); page(market.levels.filter { it.company == viewer }.map(::levelJson)) }
    route("POST", "/market/levels/") {
        val level = MarketListing(company(), buildJsonObject {
            put("id", nextId(market.levels)); put("name", required("name").trim()); put("member_ids", JsonArray(emptyList()))
        })
        market.levels += level
        201 to levelJson(level)
    }
    route("PATCH", "/market/levels/{id}/") {
        val level = market.levels.own(company(), groups[0])
        json["member_ids"]?.jsonArray?.forEach {
            if ((it.jsonPrimitive.intOrNull ?: 0) !in 1..store.companies.size) throw fieldError("member_ids", "Компания не найдена.")
        }
        level.fields = JsonObject(level.fields + record(setOf("name", "member_ids")))
        levelJson(level)
    }
    route("DELETE", "/market/levels/{id}/") {
        val level = market.levels.own(company(), groups[0])
        market.levels -= level
        market.listings.filter { it.int("access_level") == level.id }.forEach { it.fields = JsonObject(it.fields - "access_level") }
        null
    }
    route("GET", "/market/levels/companies/") {
        val viewer = company()
        val q = query["q"]?.trim().orEmpty()
        buildJsonObject {
            put("results", JsonArray(store.companies.values.filter { it.slug != viewer && it.name.contains(q, ignoreCase = true) }
                .map { companyJson(it.slug) }))
        }
    }

    // ── Курсы ──
    route("GET", "/market/rates/") {
        val custom = customRates(company())
        buildJsonObject {
            put("base", "RUB")
            put("cbr", cbr())
            put("custom", custom)
            put("rates", JsonObject(cbr() + custom))
            put("currencies", market.rates["currencies"] ?: JsonArray(emptyList()))
        }
    }
}
