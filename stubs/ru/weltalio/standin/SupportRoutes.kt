/*
 * STAND-IN SERVER (not part of the app): the support desk. A user's tickets live per company and
 * are numbered there; each message keeps its attachments' bytes; a ticket is unread for its
 * creator while the support side has written past the creator's read mark. Operators answer
 * through their own console, which `SupportData.reply` stands for.
 */
package ru.weltalio.standin

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SupportAttachment(val id: Int, val name: String, val contentType: String, val bytes: ByteArray)

class SupportMessage(
    val id: Int,
    val ticketId: Int,
    val body: String,
    /** "company" for the ticket's side, "operator" for support. */
    val side: String,
    val author: String,
    val attachments: List<SupportAttachment>,
    val createdAt: String = Instant.now().toString(),
)

class SupportTicket(
    val id: Int,
    val number: Int,
    val company: String,
    val creatorId: Int,
    val title: String,
    val category: String,
    var status: String = "new",
    var taskText: String = "",
    var assignedName: String? = null,
    val createdAt: String = Instant.now().toString(),
    var updatedAt: String = createdAt,
    /** Order of the last activity; timestamps can tie. */
    var activity: Int = 0,
)

class SupportData {
    val tickets = mutableListOf<SupportTicket>()
    val messages = mutableListOf<SupportMessage>()
    /** (user, ticket) → id of the last message the user has read there. */
    val lastRead = mutableMapOf<Pair<Int, Int>, Int>()
    private var lastId = 0

    fun clear() {
        tickets.clear()
        messages.clear()
        lastRead.clear()
        lastId = 0
    }

    fun nextId() = ++lastId

    fun open(company: String, creatorId: Int, title: String, category: String) = SupportTicket(
        nextId(), (tickets.filter { it.company == company }.maxOfOrNull { it.number } ?: 0) + 1,
        company, creatorId, title, category,
    ).also { tickets += it }

    fun post(ticket: SupportTicket, side: String, author: String, body: String, files: List<SupportAttachment> = emptyList()) =
        SupportMessage(nextId(), ticket.id, body, side, author, files).also {
            messages += it
            ticket.updatedAt = it.createdAt
            ticket.activity = it.id
        }

    /** An operator's answer, as the support console posts it. */
    fun reply(ticketId: Int, body: String, author: String = "Оператор", files: List<SupportAttachment> = emptyList()) =
        post(tickets.first { it.id == ticketId }, "operator", author, body, files)

    fun thread(ticket: SupportTicket) = messages.filter { it.ticketId == ticket.id }

    fun unread(ticket: SupportTicket, userId: Int): Boolean {
        val mark = lastRead[userId to ticket.id] ?: 0
        return thread(ticket).any { it.side == "operator" && it.id > mark }
    }
}

/** A part of a multipart/form-data body: its field name, file name (for files), type and bytes. */
class FormPart(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = bytes.decodeToString()
}

/** The parts of a multipart/form-data request body. */
fun Call.formParts(): List<FormPart> {
    val type = headers["content-type"].orEmpty()
    val boundary = type.substringAfter("boundary=", "").trim('"')
    if (!type.startsWith("multipart/form-data") || boundary.isEmpty()) throw HttpError(415, "Ожидается multipart/form-data.")
    // Latin-1 maps every byte to one char, so the bytes survive the split unchanged.
    val raw = String(rawBody, Charsets.ISO_8859_1)
    return raw.split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { chunk ->
        val part = chunk.removePrefix("\r\n").removeSuffix("\r\n")
        val head = part.substringBefore("\r\n\r\n").toByteArray(Charsets.ISO_8859_1).decodeToString()
        val data = part.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
        val disposition = head.lines().first { it.startsWith("Content-Disposition", ignoreCase = true) }
        fun param(key: String) = Regex("""$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        val partType = head.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()
        FormPart(param("name").orEmpty(), param("filename"), partType, data)
    }
}

fun StandInServer.supportRoutes() {
    val support = store.support
    // A window of the newest messages; older ones come page by page through `before`.
    val messagePage = 20

    fun Call.mine(): List<SupportTicket> = support.tickets.filter { it.company == membership.company && it.creatorId == user.id }

    fun Call.ticket(id: String): SupportTicket =
        mine().firstOrNull { it.id.toString() == id } ?: throw HttpError(404, "Обращение не найдено.")

    fun Call.attachments(parts: List<FormPart>): List<SupportAttachment> {
        val files = parts.filter { it.name == "attachments" && it.filename != null }
        if (files.size > 5) throw fieldError("attachments", "Не больше 5 файлов.")
        if (files.any { it.bytes.isEmpty() || it.bytes.size > 5 * 1024 * 1024 }) {
            throw fieldError("attachments", "Каждый файл должен быть не больше 5 МБ и не пустым.")
        }
        return files.map { SupportAttachment(support.nextId(), it.filename!!, it.contentType ?: "application/octet-stream", it.bytes) }
    }

    fun Call.ticketJson(t: SupportTicket, messages: List<SupportMessage>? = null, hasOlder: Boolean? = null) = buildJsonObject {
        val creator = store.users[t.creatorId]
        put("id", t.id)
        put("number", t.number)
        put("title", t.title)
        put("category", t.category)
        put("status", t.status)
        put("company_name", store.companies[t.company]?.name.orEmpty())
        put("creator_name", creator?.fullName.orEmpty())
        put("creator_position", creator?.memberships?.firstOrNull { it.company == t.company }?.role.orEmpty())
        put("task_text", t.taskText)
        put("assigned_name", t.assignedName)
        put("created_at", t.createdAt)
        put("updated_at", t.updatedAt)
        put("last_message_id", support.thread(t).lastOrNull()?.id)
        put("unread", support.unread(t, user.id))
        if (messages != null) put("messages", buildJsonArray {
            messages.forEach { m ->
                add(buildJsonObject {
                    put("id", m.id)
                    put("body", m.body)
                    put("side", m.side)
                    put("author", m.author)
                    put("created_at", m.createdAt)
                    put("attachments", buildJsonArray {
                        m.attachments.forEach { a ->
                            add(buildJsonObject {
                                put("id", a.id)
                                put("name", a.name)
                                put("size", a.bytes.size)
                                put("content_type", a.contentType)
                            })
                        }
                    })
                })
            }
        })
        if (hasOlder != null) put("has_older", hasOlder)
    }

    fun Call.detailJson(t: SupportTicket, before: Int? = null): JsonObject {
        val earlier = support.thread(t).filter { before == null || it.id < before }
        val window = earlier.takeLast(messagePage)
        return ticketJson(t, window, earlier.size > window.size)
    }

    route("GET", "/support/counts/") {
        buildJsonObject { put("unread_count", mine().count { support.unread(it, user.id) }) }
    }

    route("GET", "/support/tickets/") {
        val all = mine()
        val q = query["q"].orEmpty().trim()
        val status = query["status"].orEmpty()
        val found = all
            .filter { status.isEmpty() || it.status == status }
            .filter { q.isEmpty() || it.title.contains(q, ignoreCase = true) || it.number.toString() == q.removePrefix("№") ||
                support.thread(it).any { m -> m.body.contains(q, ignoreCase = true) } }
            .filter { query["unread"] != "1" || support.unread(it, user.id) }
            .sortedByDescending { it.activity }
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 30
        buildJsonObject {
            put("count", found.size)
            put("results", buildJsonArray { found.drop(offset).take(limit).forEach { add(ticketJson(it)) } })
            put("unread_count", all.count { support.unread(it, user.id) })
            put("status_counts", JsonObject(all.groupingBy { it.status }.eachCount().mapValues { JsonPrimitive(it.value) }))
        }
    }

    route("POST", "/support/tickets/") {
        val parts = formParts()
        fun field(name: String) = parts.firstOrNull { it.name == name && it.filename == null }?.text?.trim().orEmpty()
        val title = field("title").ifEmpty { throw fieldError("title", "Обязательное поле.") }
        val category = field("category")
        if (category !in setOf("question", "problem", "billing", "idea")) throw fieldError("category", "Неизвестная категория.")
        val files = attachments(parts)
        if (field("body").isEmpty() && files.isEmpty()) throw fieldError("body", "Опишите вопрос или приложите файл.")
        val ticket = support.open(membership.company, user.id, title, category)
        support.post(ticket, "company", user.fullName.orEmpty(), field("body"), files)
        201 to detailJson(ticket)
    }

    route("GET", "/support/tickets/{id}/") {
        detailJson(ticket(groups[0]), query["before"]?.toIntOrNull())
    }

    route("PATCH", "/support/tickets/{id}/") {
        val ticket = ticket(groups[0])
        // The company side may only close a ticket or open it again.
        val status = required("status")
        if (status !in setOf("resolved", "new")) throw fieldError("status", "Недопустимый статус.")
        ticket.status = status
        ticketJson(ticket)
    }

    route("POST", "/support/tickets/{id}/messages/") {
        val ticket = ticket(groups[0])
        if (ticket.status == "resolved") throw HttpError(400, "Обращение закрыто: откройте его снова.")
        val parts = formParts()
        val body = parts.firstOrNull { it.name == "body" && it.filename == null }?.text?.trim().orEmpty()
        val files = attachments(parts)
        if (body.isEmpty() && files.isEmpty()) throw fieldError("body", "Пустое сообщение.")
        val message = support.post(ticket, "company", user.fullName.orEmpty(), body, files)
        201 to buildJsonObject { put("id", message.id) }
    }

    route("POST", "/support/tickets/{id}/read/") {
        val ticket = ticket(groups[0])
        val last = json["last_message_id"]?.let { (it as? JsonPrimitive)?.content?.toIntOrNull() }
            ?: throw fieldError("last_message_id", "Обязательное поле.")
        val key = user.id to ticket.id
        support.lastRead[key] = maxOf(support.lastRead[key] ?: 0, last)
        null
    }

    route("GET", "/support/attachments/{id}/") {
        val ids = mine().map { it.id }.toSet()
        support.messages.filter { it.ticketId in ids }.flatMap { it.attachments }
            .firstOrNull { it.id.toString() == groups[0] }?.bytes
            ?: throw HttpError(404, "Файл не найден.")
    }
}
