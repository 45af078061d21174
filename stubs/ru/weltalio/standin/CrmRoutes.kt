/*
 * STAND-IN SERVER (not part of the app): the CRM. Conversations, calls, marketplace orders and
 * mail come from outside (customers, telephony, marketplaces), so they are seeded (`crm_*` keys of
 * standin-seed.json); the app's actions change them here: replies and photos add messages, take and
 * release set the assignee, counts are computed from the conversations, calls are marked seen and
 * their recording (half a second of silent MP3 the stand-in holds) is served, orders change stage
 * and create a deal.
 */
package ru.weltalio.standin

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A record as the API shows it, its fields changed in place. */
typealias Rec = MutableMap<String, JsonElement>

fun Rec.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun Rec.text(key: String): String = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull.orEmpty()
fun Rec.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true
fun Rec.json() = JsonObject(this)

class CrmData {
    val conversations = mutableListOf<Rec>()
    /** Conversation id → its messages, oldest first. */
    val messages = mutableMapOf<Int, MutableList<Rec>>()
    val calls = mutableListOf<Rec>()
    val orders = mutableListOf<Rec>()
    val mailThreads = mutableListOf<Rec>()
    /** Mail thread key → its letters, oldest first. */
    val mailMessages = mutableMapOf<String, MutableList<Rec>>()
    /** The recording of every call that has one: 20 silent MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz. */
    val record = ByteArray(20 * 417).also { mp3 ->
        for (frame in 0 until 20) {
            byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64).copyInto(mp3, frame * 417)
        }
    }

    fun load(seedText: String) {
        val seed = Json.parseToJsonElement(seedText).jsonObject
        fun list(key: String) = seed[key]?.jsonArray.orEmpty().map { it.jsonObject.toMutableMap() }
        fun Rec.takeList(key: String) = (remove(key) as? JsonArray).orEmpty().map { it.jsonObject.toMutableMap() }.toMutableList()
        conversations.clear(); messages.clear(); calls.clear(); orders.clear(); mailThreads.clear(); mailMessages.clear()
        list("crm_conversations").forEach { messages[it.int("id")!!] = it.takeList("messages"); conversations += it }
        calls += list("crm_calls")
        orders += list("crm_logistics")
        list("crm_mail").forEach { mailMessages[it.text("thread_key")] = it.takeList("messages"); mailThreads += it }
    }

    fun nextMessageId() = (messages.values.flatten().maxOfOrNull { it.int("id")!! } ?: 0) + 1
}

private fun now() = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()

private fun Rec.matches(search: String?, vararg keys: String) =
    search.isNullOrBlank() || keys.any { text(it).contains(search.trim(), ignoreCase = true) }

private fun page(list: List<JsonElement>) = buildJsonObject {
    put("count", list.size)
    put("next", JsonNull)
    put("results", JsonArray(list))
}

fun StandInServer.crmRoutes() {
    val crm = store.crm

    fun Call.conversation(): Rec {
        require("crm.sales")
        return crm.conversations.firstOrNull { it.int("id") == groups[0].toIntOrNull() && it.text("company") == membership.company }
            ?: throw HttpError(404, "Диалог не найден.")
    }

    /** The list row: last text and time come from the newest message. */
    fun rowJson(c: Rec): JsonObject {
        val last = crm.messages[c.int("id")!!].orEmpty().lastOrNull()
        return JsonObject(c + mapOf("last_text" to JsonPrimitive(last?.text("text").orEmpty()), "last_at" to (last?.get("ts") ?: JsonNull)))
    }

    /** The linked product's number and name, read from the product store. */
    fun productFields(c: Rec): Map<String, JsonElement> =
        store.products.products.firstOrNull { it.id == c.int("product") }
            ?.let { mapOf("product_number" to JsonPrimitive(it.number), "product_name" to JsonPrimitive(it.name)) }.orEmpty()

    fun Call.addMessage(c: Rec, fields: Map<String, JsonElement>): JsonObject {
        val m: Rec = mutableMapOf(
            "id" to JsonPrimitive(crm.nextMessageId()), "direction" to JsonPrimitive("out"),
            "author_name" to JsonPrimitive(user.fullName.orEmpty()), "ts" to JsonPrimitive(now()),
        )
        m += fields
        crm.messages.getOrPut(c.int("id")!!) { mutableListOf() } += m
        c["awaiting"] = JsonPrimitive(false)
        return m.json()
    }

    route("GET", "/crm/conversations/") {
        require("crm.sales")
        val list = crm.conversations.filter { it.text("company") == membership.company }
            .filter { query["unread"] != "true" || it.flag("unread") }
            .filter { query["important"] != "true" || it.flag("important") }
            .filter { query["awaiting"] != "true" || it.flag("awaiting") }
            .filter { query["mine"] != "true" || it.int("assignee") == user.id }
            .map(::rowJson)
            .filter { it.toMutableMap().matches(query["search"], "contact_name", "contact_phone", "subject", "last_text") }
            .sortedWith(compareByDescending<JsonObject> { it.toMutableMap().flag("pinned") }.thenByDescending { it.toMutableMap().text("last_at") })
        page(list)
    }

    route("GET", "/crm/conversations/counts/") {
        require("crm.sales")
        val mine = crm.conversations.filter { it.text("company") == membership.company }
        buildJsonObject {
            put("all", mine.size)
            put("unread", mine.count { it.flag("unread") })
            put("important", mine.count { it.flag("important") })
            put("awaiting", mine.count { it.flag("awaiting") })
            put("mine", mine.count { it.int("assignee") == user.id })
        }
    }

    route("GET", "/crm/conversations/{id}/") {
        val c = conversation()
        // Opening the thread reads it.
        c["unread"] = JsonPrimitive(false)
        JsonObject(c + productFields(c) + ("messages" to JsonArray(crm.messages[c.int("id")!!].orEmpty().map { it.json() })))
    }

    route("PATCH", "/crm/conversations/{id}/") {
        val c = conversation()
        bool("pinned")?.let { c["pinned"] = JsonPrimitive(it) }
        str("product")?.toIntOrNull()?.let { c["product"] = JsonPrimitive(it) }
        JsonObject(rowJson(c) + productFields(c))
    }

    route("POST", "/crm/conversations/{id}/reply/") {
        val c = conversation()
        201 to addMessage(c, mapOf("text" to JsonPrimitive(required("text"))))
    }

    route("POST", "/crm/conversations/{id}/send-photo/") {
        val c = conversation()
        val file = formParts().firstOrNull { it.filename != null } ?: throw fieldError("file", "Файл не передан.")
        val url = store.keep("/media/crm/${c.int("id")}/${file.filename}", file.bytes)
        201 to addMessage(c, mapOf("kind" to JsonPrimitive("photo"), "attachment_url" to JsonPrimitive(url)))
    }

    route("POST", "/crm/conversations/{id}/take/") {
        val c = conversation()
        c["assignee"] = JsonPrimitive(user.id)
        c["assignee_name"] = JsonPrimitive(user.fullName.orEmpty())
        Unit
    }

    route("POST", "/crm/conversations/{id}/release/") {
        val c = conversation()
        c["assignee"] = JsonNull
        c["assignee_name"] = JsonPrimitive("")
        Unit
    }

    // The channel has nothing newer than what the stand-in holds: the thread stays as it is.
    route("POST", "/crm/conversations/{id}/refresh/") { conversation(); Unit }

    fun Call.requireCalls() {
        if (!membership.can("crm.sales") && !membership.can("analytics.calls")) require("analytics.calls")
    }

    route("GET", "/crm/calls/") {
        requireCalls()
        val list = crm.calls.filter { it.text("company") == membership.company }
            .filter { query["missed"] != "true" || (it.int("talk_duration") ?: 0) == 0 && it.text("direction") != "out" }
            .filter { it.matches(query["search"], "buyer_phone", "contact_name") }
            .sortedByDescending { it.text("call_time") }
        page(list.map { it.json() })
    }

    route("POST", "/crm/calls/mark-seen/") {
        requireCalls()
        crm.calls.filter { it.text("company") == membership.company }.forEach { it["seen"] = JsonPrimitive(true) }
        Unit
    }

    route("GET", "/crm/calls/{id}/record/") {
        requireCalls()
        val call = crm.calls.firstOrNull { it.int("id") == groups[0].toIntOrNull() && it.text("company") == membership.company }
        if (call == null || !call.flag("has_record")) throw HttpError(404, "Записи нет.")
        crm.record
    }

    fun Call.order(): Rec {
        require("crm.logistics")
        return crm.orders.firstOrNull { it.int("id") == groups[0].toIntOrNull() && it.text("company") == membership.company }
            ?: throw HttpError(404, "Заказ не найден.")
    }

    route("GET", "/crm/logistics/") {
        require("crm.logistics")
        val archived = query["archived"] == "true"
        page(crm.orders.filter { it.text("company") == membership.company && it.flag("archived") == archived }.map { it.json() })
    }

    route("PATCH", "/crm/logistics/{id}/") {
        val o = order()
        val stage = required("stage")
        if (stage !in LOGISTICS_STAGES) throw fieldError("stage", "Нет такого этапа.")
        o["stage"] = JsonPrimitive(stage)
        o.json()
    }

    route("POST", "/crm/logistics/{id}/create-deal/") {
        val o = order()
        if (o.int("deal") != null) throw HttpError(400, "Сделка по заказу уже создана.")
        val lines = (o["items"] as? JsonArray).orEmpty().map {
            val item = it.jsonObject.toMutableMap()
            DealLine(item.text("title"), item.int("count") ?: 1)
        }
        val id = store.deals.nextId()
        val deal = DealRecord(id, membership.company, "Д-%05d".format(id), o.text("contact_name"), o.text("contact_phone"), lines, o.int("id"))
        store.deals.deals += deal
        o["deal"] = JsonPrimitive(id)
        o["deal_number"] = JsonPrimitive(deal.number)
        buildJsonObject {
            put("deal_id", id)
            put("doc_number", deal.number)
            // Lines are the order's items with a title; an item without one can't be matched.
            put("lines_added", lines.count { it.title.isNotBlank() })
            put("unresolved", lines.count { it.title.isBlank() })
        }
    }

    fun Call.mailThread(key: String?): Rec {
        require("crm.sales")
        return crm.mailThreads.firstOrNull { it.text("thread_key") == key && it.text("company") == membership.company }
            ?: throw HttpError(404, "Тред не найден.")
    }

    route("GET", "/crm/mail/threads/") {
        require("crm.sales")
        val list = crm.mailThreads.filter { it.text("company") == membership.company }.map { t ->
            val letters = crm.mailMessages[t.text("thread_key")].orEmpty()
            JsonObject(t + mapOf(
                "snippet" to JsonPrimitive(letters.lastOrNull()?.text("body").orEmpty().take(120)),
                "ts" to (letters.lastOrNull()?.get("ts") ?: JsonNull),
                "count" to JsonPrimitive(letters.size),
                "unread" to JsonPrimitive(letters.count { it.flag("unread") }),
            ))
        }.filter { it.toMutableMap().matches(query["q"], "subject", "from_name", "from_addr", "snippet") }
            .sortedByDescending { it.toMutableMap().text("ts") }
        buildJsonObject { put("results", JsonArray(list)) }
    }

    route("GET", "/crm/mail/messages/") {
        val t = mailThread(query["key"])
        val letters = crm.mailMessages[t.text("thread_key")].orEmpty()
        letters.forEach { it["unread"] = JsonPrimitive(false) }
        buildJsonObject { put("results", JsonArray(letters.map { it.json() })) }
    }

    route("POST", "/crm/mail/reply/") {
        val t = mailThread(str("key"))
        val letters = crm.mailMessages.getOrPut(t.text("thread_key")) { mutableListOf() }
        letters += mutableMapOf(
            "id" to JsonPrimitive((crm.mailMessages.values.flatten().maxOfOrNull { it.int("id")!! } ?: 0) + 1),
            "direction" to JsonPrimitive("out"),
            "from_name" to JsonPrimitive(user.fullName.orEmpty()),
            "from_addr" to JsonPrimitive(t.text("account_address")),
            "to_addr" to JsonPrimitive(t.text("from_addr")),
            "subject" to JsonPrimitive("Re: " + t.text("subject")),
            "body" to JsonPrimitive(required("body")),
            "ts" to JsonPrimitive(now()),
        )
        201 to buildJsonObject { put("ok", true) }
    }
}

private val LOGISTICS_STAGES = setOf("new", "assembly", "ready", "shipped", "arrived", "return")
