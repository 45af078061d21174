/*
 * STAND-IN SERVER (not part of the app): the parts market, part 1. Listings and goods of the
 * sellers come from the seed (`market_listings`, `market_goods`: the app can't create another
 * company's listings); orders, their chats, profiles, requisites, demo companies and feedback are
 * what the app creates. The order chat's WebSocket (`/ws/market/orders/{id}/chat/?token=`) is
 * served by Java-WebSocket behind [FrontDoor], which shares the public port with the HTTP server.
 */
package ru.weltalio.standin

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.time.Instant
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/** A seller's listing: its company and the fields the showcase gives (wire keys). */
class MarketListing(val company: String, var fields: JsonObject) {
    val id: Int get() = fields["id"]!!.jsonPrimitive.int
    fun text(key: String) = (fields[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
}

class MarketOrder(
    val id: Int,
    val listing: Int,
    val buyer: String,
    val seller: String,
    val price: String?,
    val comment: String,
    var status: String = "requested",
    val createdAt: String = Instant.now().toString(),
) {
    val number get() = "M-%04d".format(id)
    var cancelledBy = ""
    var cancelReason = ""
    val events = mutableListOf<JsonObject>()
}

class MarketMessage(
    val id: Int,
    val order: Int,
    val company: String,
    val userId: Int,
    val text: String,
    val attachmentName: String = "",
    val attachmentKind: String = "",
    val attachment: ByteArray? = null,
    val createdAt: String = Instant.now().toString(),
    var read: Boolean = false,
)

class MarketData {
    val listings = mutableListOf<MarketListing>()
    val goods = mutableListOf<MarketListing>()
    val orders = mutableListOf<MarketOrder>()
    val messages = mutableListOf<MarketMessage>()
    /** company → profile fields as PATCH /market/profile/ stores them. */
    val profiles = mutableMapOf<String, JsonObject>()
    /** company → requisites as PATCH /market/legal/ stores them. */
    val legal = mutableMapOf<String, JsonObject>()
    val feedback = mutableListOf<JsonObject>()
    // The seller's records of part 2 (MarketSellerRoutes.kt), each a company and its wire fields.
    val supplies = mutableListOf<MarketListing>()
    val customers = mutableListOf<MarketListing>()
    val payments = mutableListOf<MarketListing>()
    val levels = mutableListOf<MarketListing>()
    val files = mutableListOf<MarketListing>()
    val fileBytes = mutableMapOf<Int, ByteArray>()
    /** Seeded `market_rates`: the central bank's `cbr` rates and the `currencies` list. */
    var rates = JsonObject(emptyMap())

    fun load(seedText: String) {
        val seed = Json.parseToJsonElement(seedText).jsonObject
        fun read(key: String) = seed[key]?.jsonArray.orEmpty().map {
            val o = it.jsonObject
            MarketListing(o["company"]!!.jsonPrimitive.content, JsonObject(o - "company"))
        }
        listings.clear(); listings += read("market_listings")
        goods.clear(); goods += read("market_goods")
        orders.clear(); messages.clear(); profiles.clear(); legal.clear(); feedback.clear()
        listOf(supplies, customers, payments, levels, files).forEach { it.clear() }; fileBytes.clear()
        rates = seed["market_rates"]?.jsonObject ?: JsonObject(emptyMap())
    }

    fun order(company: String, id: Int) = orders.firstOrNull { it.id == id && (it.buyer == company || it.seller == company) }
        ?: throw HttpError(404, "Заказ не найден.")

    fun post(order: MarketOrder, company: String, userId: Int, text: String, name: String = "", kind: String = "", bytes: ByteArray? = null) =
        MarketMessage((messages.maxOfOrNull { it.id } ?: 0) + 1, order.id, company, userId, text, name, kind, bytes)
            .also { messages += it }
}

/** Order actions: who may take them, from which states, and the state they lead to. */
private val orderMoves = mapOf(
    "confirm" to Triple("seller", setOf("requested"), "confirmed"),
    "ship" to Triple("seller", setOf("confirmed"), "shipped"),
    "receive" to Triple("buyer", setOf("shipped"), "received"),
    "cancel" to Triple("", setOf("requested", "confirmed"), "cancelled"),
)

private val LEGAL_KEYS = listOf(
    "kind", "full_name", "birth_date", "passport_series", "passport_number", "passport_issued_by",
    "passport_issued_at", "passport_division_code", "registration_address", "legal_name", "inn", "ogrn",
    "kpp", "legal_address", "bank_name", "bank_account", "bank_bik", "shared_with_sellers",
)
private val PROFILE_KEYS = listOf(
    "public_name", "city", "phone", "email", "telegram", "whatsapp",
    "show_phone", "show_email", "show_telegram", "show_whatsapp", "custom_rates",
)
private const val PAGE_SIZE = 20

fun StandInServer.marketRoutes() {
    val market = store.market

    fun Call.company(): String {
        require("market.access")
        return membership.company
    }
    fun profile(company: String) = market.profiles[company] ?: JsonObject(emptyMap())
    fun profileText(company: String, key: String) = (profile(company)[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
    fun displayName(company: String) = profileText(company, "public_name").ifBlank { store.companies[company]?.name ?: company }
    fun party(company: String) = buildJsonObject {
        put("name", displayName(company))
        put("city", profileText(company, "city"))
        put("contacts", buildJsonObject {
            listOf("phone", "email", "telegram", "whatsapp").forEach { key ->
                val value = profileText(company, key)
                if (value.isNotBlank() && profile(company)["show_$key"]?.jsonPrimitive?.contentOrNull == "true") put(key, value)
            }
        })
    }
    fun reserved(listing: Int) = market.orders.any { it.listing == listing && it.status in setOf("requested", "confirmed", "shipped") }
    fun listingJson(l: MarketListing, viewer: String) = JsonObject(l.fields + mapOf(
        "seller" to party(l.company),
        "is_own" to JsonPrimitive(l.company == viewer),
        "is_reserved" to JsonPrimitive(reserved(l.id)),
    ))
    fun <T> page(call: Call, list: List<T>, json: (T) -> JsonElement): JsonObject {
        val page = call.query["page"]?.toIntOrNull() ?: 1
        val size = call.query["page_size"]?.toIntOrNull() ?: PAGE_SIZE
        return buildJsonObject {
            put("count", list.size)
            put("next", if (page * size < list.size) "?page=${page + 1}" else null)
            put("results", JsonArray(list.drop((page - 1) * size).take(size).map(json)))
        }
    }
    fun matches(l: MarketListing, search: String?) = search.isNullOrBlank() ||
        listOf("title", "brand", "model", "vin", "description").any { l.text(it).contains(search.trim(), ignoreCase = true) }
    fun orderJson(o: MarketOrder, viewer: String) = buildJsonObject {
        val listing = market.listings.firstOrNull { it.id == o.listing }
        put("id", o.id)
        put("number", o.number)
        put("listing", o.listing)
        put("listing_title", listing?.text("title").orEmpty())
        put("listing_photos", listing?.fields?.get("photos") ?: JsonArray(emptyList()))
        put("status", o.status)
        put("price_at_order", o.price)
        put("buyer_comment", o.comment)
        put("cancelled_by", o.cancelledBy)
        put("cancel_reason", o.cancelReason)
        put("created_at", o.createdAt)
        put("my_role", if (o.buyer == viewer) "buyer" else "seller")
        put("counterparty", party(if (o.buyer == viewer) o.seller else o.buyer))
        put("events", JsonArray(o.events))
    }
    fun event(o: MarketOrder, action: String, company: String, user: User) {
        o.events += buildJsonObject {
            put("id", o.events.size + 1)
            put("action", action)
            put("actor_company_name", displayName(company))
            put("actor_name", user.fullName.orEmpty())
            put("created_at", Instant.now().toString())
        }
    }
    fun legalJson(company: String) = (market.legal[company] ?: JsonObject(emptyMap())).let { stored ->
        fun t(key: String) = (stored[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val filled = when (t("kind").ifEmpty { "person" }) {
            "person" -> t("full_name").isNotBlank() && t("passport_number").isNotBlank()
            else -> t("legal_name").isNotBlank() && t("inn").isNotBlank() && t("ogrn").isNotBlank()
        }
        JsonObject(stored + ("is_filled" to JsonPrimitive(filled)))
    }

    route("GET", "/market/showcase/") {
        val viewer = company()
        val list = market.listings.filter { it.text("status") == "active" && matches(it, query["search"]) }
            .filter { query["seller"].isNullOrEmpty() || it.company == query["seller"] }
        page(this, list) { listingJson(it, viewer) }
    }

    route("GET", "/market/showcase/facets/") {
        company()
        val active = market.listings.filter { it.text("status") == "active" }
        buildJsonObject {
            put("total", market.listings.size)
            put("active", active.size)
            put("brands", JsonArray(active.groupingBy { it.text("brand") }.eachCount().map { (name, n) ->
                buildJsonObject { put("name", name); put("count", n) }
            }))
            put("sellers", JsonArray(active.groupingBy { it.company }.eachCount().map { (slug, n) ->
                buildJsonObject { put("slug", slug); put("name", displayName(slug)); put("count", n) }
            }))
        }
    }

    route("GET", "/market/showcase/{id}/") {
        val viewer = company()
        val listing = market.listings.firstOrNull { it.id.toString() == groups[0] } ?: throw HttpError(404, "Объявление не найдено.")
        listingJson(listing, viewer)
    }

    route("GET", "/market/showcase-goods/") {
        val viewer = company()
        page(this, market.goods.filter { matches(it, query["search"]) }) {
            JsonObject(it.fields + mapOf("seller" to party(it.company), "is_own" to JsonPrimitive(it.company == viewer)))
        }
    }

    route("GET", "/market/orders/") {
        val viewer = company()
        val list = market.orders.filter { it.buyer == viewer || it.seller == viewer }
            .filter { query["role"] == null || (query["role"] == "buyer") == (it.buyer == viewer) }
            .filter { query["status"] == null || it.status == query["status"] }
            .sortedByDescending { it.id }
        page(this, list) { orderJson(it, viewer) }
    }

    route("GET", "/market/orders/pending-count/") {
        val viewer = company()
        buildJsonObject { put("requested", market.orders.count { it.seller == viewer && it.status == "requested" }) }
    }

    route("POST", "/market/orders/") {
        val buyer = company()
        val id = required("listing").toIntOrNull() ?: throw fieldError("listing", "Неверное значение.")
        val listing = market.listings.firstOrNull { it.id == id && it.text("status") == "active" }
            ?: throw fieldError("listing", "Объявление не найдено.")
        if (listing.company == buyer) throw HttpError(400, "Нельзя забронировать своё объявление.")
        if (reserved(id)) throw HttpError(400, "Объявление уже забронировано.")
        val order = MarketOrder(
            (market.orders.maxOfOrNull { it.id } ?: 0) + 1, id, buyer, listing.company,
            (listing.fields["price"] as? JsonPrimitive)?.contentOrNull, str("comment").orEmpty(),
        )
        event(order, "created", buyer, user)
        market.orders += order
        201 to orderJson(order, buyer)
    }

    route("POST", "/market/orders/{id}/{action}/") {
        val viewer = company()
        val order = market.order(viewer, groups[0].toIntOrNull() ?: -1)
        val (side, from, to) = orderMoves[groups[1]] ?: throw HttpError(404, "Не найдено.")
        val role = if (order.buyer == viewer) "buyer" else "seller"
        if (side.isNotEmpty() && side != role) throw HttpError(403, "Это действие выполняет другая сторона.")
        if (order.status !in from) throw HttpError(400, "Действие недоступно для заказа в статусе «${order.status}».")
        order.status = to
        if (to == "cancelled") {
            order.cancelledBy = role
            order.cancelReason = str("reason").orEmpty()
        }
        event(order, to, viewer, user)
        orderJson(order, viewer)
    }

    route("GET", "/market/orders/{id}/legal/") {
        val viewer = company()
        val order = market.order(viewer, groups[0].toIntOrNull() ?: -1)
        val other = if (order.buyer == viewer) order.seller else order.buyer
        val legal = legalJson(other)
        if (market.legal[other] == null || legal["shared_with_sellers"]?.jsonPrimitive?.contentOrNull == "false") {
            throw HttpError(404, "Вторая сторона не открыла реквизиты.")
        }
        legal
    }

    route("GET", "/market/messages/") {
        val viewer = company()
        val order = market.order(viewer, query["order"]?.toIntOrNull() ?: throw fieldError("order", "Обязательное поле."))
        page(this, market.messages.filter { it.order == order.id }) { marketChat.json(it, viewer) }
    }

    route("POST", "/market/messages/") {
        val viewer = company()
        val multipart = headers["content-type"].orEmpty().startsWith("multipart/")
        val fields = if (multipart) formPartsByName() else emptyMap()
        val orderId = (if (multipart) fields["order"]?.second?.decodeToString() else str("order"))?.toIntOrNull()
            ?: throw fieldError("order", "Обязательное поле.")
        val order = market.order(viewer, orderId)
        val text = if (multipart) fields["text"]?.second?.decodeToString().orEmpty() else str("text").orEmpty()
        val file = fields["attachment"]
        if (text.isBlank() && file == null) throw fieldError("text", "Пустое сообщение.")
        val kind = when (file?.first?.substringAfterLast('.')?.lowercase()) {
            null -> ""
            "jpg", "jpeg", "png", "gif", "webp", "heic" -> "image"
            "mp4", "mov" -> "video"
            else -> "file"
        }
        val message = market.post(order, viewer, user.id, text, file?.first.orEmpty(), kind, file?.second)
        file?.let { store.keep(marketChat.attachmentUrl(message), it.second) }
        marketChat.deliver(message)
        201 to marketChat.json(message, viewer)
    }

    route("POST", "/market/messages/read/") {
        val viewer = company()
        val order = market.order(viewer, str("order")?.toIntOrNull() ?: throw fieldError("order", "Обязательное поле."))
        marketChat.markRead(order, viewer)
        null
    }

    route("GET", "/market/messages/unread/") {
        val viewer = company()
        val mine = market.orders.filter { it.buyer == viewer || it.seller == viewer }.map { it.id }.toSet()
        buildJsonObject { put("total", market.messages.count { it.order in mine && it.company != viewer && !it.read }) }
    }

    route("GET", "/market/messages/threads/") {
        val viewer = company()
        JsonArray(market.orders.filter { it.buyer == viewer || it.seller == viewer }.mapNotNull { o ->
            val list = market.messages.filter { it.order == o.id }
            val last = list.lastOrNull() ?: return@mapNotNull null
            val other = if (o.buyer == viewer) o.seller else o.buyer
            last.id to buildJsonObject {
                put("order", o.id)
                put("order_number", o.number)
                put("listing_title", market.listings.firstOrNull { it.id == o.listing }?.text("title").orEmpty())
                put("status", o.status)
                put("my_role", if (o.buyer == viewer) "buyer" else "seller")
                put("party_name", displayName(other))
                put("party_city", profileText(other, "city"))
                put("last_text", last.text.ifBlank { last.attachmentName })
                put("last_at", last.createdAt)
                put("last_mine", last.company == viewer)
                put("unread", list.count { it.company != viewer && !it.read })
            }
        }.sortedByDescending { it.first }.map { it.second })
    }

    route("GET", "/market/profile/") {
        val viewer = company()
        JsonObject(profile(viewer) + ("display_name" to JsonPrimitive(displayName(viewer))))
    }

    route("PATCH", "/market/profile/") {
        val viewer = company()
        market.profiles[viewer] = JsonObject(profile(viewer) + json.filterKeys { it in PROFILE_KEYS })
        JsonObject(profile(viewer) + ("display_name" to JsonPrimitive(displayName(viewer))))
    }

    route("GET", "/market/legal/") { legalJson(company()) }

    route("PATCH", "/market/legal/") {
        val viewer = company()
        val kind = str("kind") ?: "person"
        if (kind !in setOf("person", "ip", "company")) throw fieldError("kind", "Неизвестный тип лица.")
        val inn = str("inn").orEmpty()
        if (inn.isNotEmpty() && (inn.length != (if (kind == "company") 10 else 12) || !inn.all(Char::isDigit))) {
            throw fieldError("inn", "ИНН указан неверно.")
        }
        market.legal[viewer] = JsonObject((market.legal[viewer] ?: JsonObject(emptyMap())) + json.filterKeys { it in LEGAL_KEYS })
        legalJson(viewer)
    }

    route("DELETE", "/market/account/") {
        val password = required("password")
        // Only a self-registered market buyer deletes the account; staff are removed by their company.
        if (user.memberships.any { store.companies[it.company]?.isMarketBuyer != true }) {
            throw HttpError(403, "Учётные записи сотрудников удаляет компания.")
        }
        if (password != user.password) throw fieldError("password", "Пароль указан неверно.")
        store.users.remove(user.id)
        tokens.endSessionsOf(user.id)
        null
    }

    route("POST", "/market/demo/start/") {
        check(user.id > 0)
        val n = store.companies.keys.count { it.startsWith("demo-") } + 1
        val company = Company(slug = "demo-$n", name = "Демо-компания $n")
        store.companies[company.slug] = company
        buildJsonObject {
            put("code", "D$n")
            put("company_slug", company.slug)
            put("url", "$baseUrl/demo/${company.slug}/")
        }
    }

    route("POST", "/feedback/") {
        required("phone")
        // A filled hidden «website» field is a bot.
        if (!str("website").isNullOrEmpty()) throw HttpError(400, "Заявка отклонена.")
        market.feedback += json
        201 to JsonObject(emptyMap())
    }
}

/** Parts of a multipart/form-data body by field name: (file name, bytes). */
internal fun Call.formPartsByName(): Map<String, Pair<String, ByteArray>> =
    formParts().associate { it.name to (it.filename.orEmpty() to it.bytes) }

/**
 * The order chats' WebSocket: a connection belongs to one order and the side (company) of the
 * signed-in user in it; messages and read marks go to every connection of the order.
 */
class MarketChat(private val server: StandInServer) : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private class Peer(val order: Int, val company: String, val userId: Int)

    fun attachmentUrl(m: MarketMessage) = "/media/market/messages/${m.id}/${m.attachmentName}"

    fun json(m: MarketMessage, viewer: String) = buildJsonObject {
        put("id", m.id)
        put("order", m.order)
        put("text", m.text)
        put("is_mine", m.company == viewer)
        put("sender_name", server.store.users[m.userId]?.fullName.orEmpty())
        put("attachment_url", if (m.attachment != null) attachmentUrl(m) else null)
        put("attachment_kind", m.attachmentKind)
        put("attachment_name", m.attachmentName)
        put("created_at", m.createdAt)
        put("is_read", m.read)
    }

    /** Hands a new message to every open chat of its order, each from its own side. */
    fun deliver(m: MarketMessage) = peers(m.order).forEach { (conn, peer) ->
        conn.send(buildJsonObject { put("type", "message"); put("message", json(m, peer.company)) }.toString())
    }

    /** The other side's messages become read, and the other side's chats hear of it. */
    fun markRead(order: MarketOrder, reader: String) {
        server.store.market.messages.filter { it.order == order.id && it.company != reader }.forEach { it.read = true }
        peers(order.id).filter { it.second.company != reader }.forEach { it.first.send("""{"type":"read"}""") }
    }

    private fun peers(order: Int) = connections.mapNotNull { c -> c.getAttachment<Peer>()?.takeIf { it.order == order }?.let { c to it } }

    init {
        isDaemon = true
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { synchronized(server.store) {
        val uri = URI(handshake.resourceDescriptor)
        val orderId = Regex("^/ws/market/orders/(\\d+)/chat/$").find(uri.path)?.groupValues?.get(1)?.toInt()
        val token = uri.query.orEmpty().split('&').firstOrNull { it.startsWith("token=") }?.removePrefix("token=").orEmpty()
        val userId = server.tokens.verify(token, "access")?.get("user_id")?.jsonPrimitive?.int
        val user = userId?.let { server.store.users[it] }
        val order = server.store.market.orders.firstOrNull { it.id == orderId }
        val company = user?.memberships?.map { it.company }?.firstOrNull { it == order?.buyer || it == order?.seller }
        if (user == null || order == null || company == null) {
            conn.close(4403, "forbidden")
            return
        }
        conn.setAttachment(Peer(order.id, company, user.id))
        conn.send("""{"type":"connected"}""")
    } }

    override fun onMessage(conn: WebSocket, message: String) { synchronized(server.store) {
        val peer = conn.getAttachment<Peer>() ?: return
        val obj = runCatching { Json.parseToJsonElement(message).jsonObject }.getOrNull() ?: return
        val order = server.store.market.orders.firstOrNull { it.id == peer.order } ?: return
        when ((obj["type"] as? JsonPrimitive)?.contentOrNull) {
            "message" -> {
                val text = (obj["text"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                if (text.isNotBlank()) deliver(server.store.market.post(order, peer.company, peer.userId, text))
            }
            "read" -> markRead(order, peer.company)
        }
    } }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) {}
    override fun onStart() {}
}

/**
 * The stand-in's one public port: a connection whose first request asks for `/ws/` is passed to
 * the chat's WebSocket server, any other to the HTTP server, byte for byte both ways.
 */
class FrontDoor(private val httpPort: Int, private val chatPort: () -> Int) {
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true, name = "stand-in front") {
            while (true) {
                val client = socket.accept()
                thread(isDaemon = true) { runCatching { pass(client) } }
            }
        }
    }

    private fun pass(client: Socket) {
        val input = client.getInputStream()
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return client.close()
            line.write(b)
            if (b == '\n'.code) break
        }
        val backend = Socket("127.0.0.1", if (line.toString().startsWith("GET /ws/")) chatPort() else httpPort)
        backend.getOutputStream().write(line.toByteArray())
        thread(isDaemon = true) { pump(input, backend.getOutputStream(), backend) }
        pump(backend.getInputStream(), client.getOutputStream(), client)
    }

    private fun pump(from: InputStream, to: OutputStream, target: Socket) {
        runCatching { from.copyTo(to) }
        runCatching { target.shutdownOutput() }
    }
}
