/*
 * STAND-IN SERVER (not part of the app): the team chat and tasks. Messages live per company, with
 * replies, reactions, tags, edits, deletions and attachments; reading a channel marks it read for
 * the reader; tasks are listed, created and ticked; a user's table preferences (muted chats,
 * folders) are stored as sent.
 */
package ru.weltalio.standin

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class TeamChannel(val id: Int, val company: String, val key: String, val name: String)

class TeamMessageRecord(
    val id: Int,
    val company: String,
    val channel: String,
    val authorId: Int,
    var text: String,
    val createdAt: String = Instant.now().toString(),
    var deleted: Boolean = false,
    val replyTo: Int? = null,
    val attachment: ByteArray? = null,
    val attachmentName: String = "",
) {
    var edited = false
    var tag = ""
    var tagBy: Int? = null
    /** emoji → users who reacted with it, in the order the emoji first came. */
    val reactions = linkedMapOf<String, MutableSet<Int>>()
}

/** A team task; tasks made from a CRM thread carry the conversation they refer to, tasks about a deal the deal. */
class TeamTaskRecord(
    val id: Int,
    val company: String,
    val title: String,
    val description: String,
    val refLabel: String,
    val refConversation: Int?,
    val createdBy: Int,
    val priority: String = "",
    val assignee: Int? = null,
    val refDeal: Int? = null,
) {
    var status = "open"
}

class TeamData {
    val channels = mutableListOf<TeamChannel>()
    val tasks = mutableListOf<TeamTaskRecord>()
    val messages = mutableListOf<TeamMessageRecord>()
    /** (company, user, channel) → id of the last message the user has read there. */
    val lastRead = mutableMapOf<Triple<String, Int, String>, Int>()
    /** (user, key) → the JSON stored under /me/table-preferences/<key>/. */
    val preferences = mutableMapOf<Pair<Int, String>, JsonElement>()

    fun clear() {
        channels.clear()
        messages.clear()
        tasks.clear()
        lastRead.clear()
        preferences.clear()
    }

    /** Group channels of the company and the user's own direct chats (`dm:<id>:<id>`). */
    fun visible(company: String, userId: Int, channel: String): Boolean =
        channels.any { it.company == company && it.key == channel } ||
            tasks.any { it.company == company && channel == "task:${it.id}" } ||
            (channel.startsWith("dm:") && channel.split(':').drop(1).contains(userId.toString()))

    fun post(
        company: String, channel: String, authorId: Int, text: String, replyTo: Int? = null,
        attachment: ByteArray? = null, attachmentName: String = "",
    ) = TeamMessageRecord(
        (messages.maxOfOrNull { it.id } ?: 0) + 1, company, channel, authorId, text,
        replyTo = replyTo, attachment = attachment, attachmentName = attachmentName,
    ).also { messages += it }
}

fun StandInServer.teamRoutes() {
    val team = store.team

    fun attachmentUrl(m: TeamMessageRecord) = "/media/team/${m.id}/${m.attachmentName}"

    fun Call.messageJson(m: TeamMessageRecord) = buildJsonObject {
        put("id", m.id)
        put("channel", m.channel)
        put("author_name", store.users[m.authorId]?.fullName.orEmpty())
        put("text", if (m.deleted) "" else m.text)
        put("deleted", m.deleted)
        put("mine", m.authorId == user.id)
        put("created_at", m.createdAt)
        put("edited", m.edited)
        put("reply_to_text", team.messages.firstOrNull { it.id == m.replyTo }?.takeIf { !it.deleted }?.text.orEmpty())
        if (m.attachment != null && !m.deleted) put("attachment_url", attachmentUrl(m))
        put("tag", m.tag)
        put("tag_by_name", m.tagBy?.let { store.users[it]?.fullName }.orEmpty())
        put("reactions", buildJsonArray {
            m.reactions.filterValues { it.isNotEmpty() }.forEach { (emoji, users) ->
                add(buildJsonObject {
                    put("emoji", emoji)
                    put("count", users.size)
                    put("mine", user.id in users)
                })
            }
        })
    }

    /** The company's message [id] in a chat the caller can see; 404 otherwise. */
    fun Call.message(id: Int): TeamMessageRecord =
        team.messages.firstOrNull { it.id == id && it.company == membership.company && team.visible(it.company, user.id, it.channel) }
            ?: throw HttpError(404, "Сообщение не найдено.")

    fun Call.ownMessage(id: Int) = message(id).also { if (it.authorId != user.id) throw HttpError(403, "Это чужое сообщение.") }

    fun Call.taskJson(t: TeamTaskRecord) = buildJsonObject {
        put("id", t.id)
        put("title", t.title)
        put("description", t.description)
        put("status", t.status)
        put("priority", t.priority)
        t.assignee?.let { put("assignee", it) }
        put("assignee_name", t.assignee?.let { store.users[it]?.fullName }.orEmpty())
        put("ref_label", t.refLabel)
        t.refConversation?.let { put("ref_conversation", it) }
        t.refDeal?.let { id -> put("ref_deal", id); put("ref_deal_number", store.deals.deals.firstOrNull { it.id == id }?.number.orEmpty()) }
        put("created_by_name", store.users[t.createdBy]?.fullName.orEmpty())
        put("comments", team.messages.count { it.company == t.company && it.channel == "task:${t.id}" && !it.deleted })
    }

    route("GET", "/team/channels/") {
        buildJsonObject {
            put("results", buildJsonArray {
                team.channels.filter { it.company == membership.company }.forEach {
                    add(buildJsonObject { put("id", it.id); put("key", it.key); put("name", it.name) })
                }
            })
        }
    }

    route("GET", "/team/messages/dms/") {
        val company = membership.company
        val mine = team.messages.filter { it.company == company && team.visible(company, user.id, it.channel) && it.channel.startsWith("dm:") }
            .map { it.channel }.distinct()
        buildJsonObject {
            put("results", buildJsonArray {
                mine.forEach { channel ->
                    val peer = channel.split(':').drop(1).mapNotNull { it.toIntOrNull() }.firstOrNull { it != user.id } ?: user.id
                    add(buildJsonObject {
                        put("channel", channel)
                        put("peer_id", peer)
                        put("peer_name", store.users[peer]?.fullName.orEmpty())
                    })
                }
            })
        }
    }

    route("GET", "/team/people/") {
        val company = membership.company
        buildJsonObject {
            put("results", buildJsonArray {
                store.users.values.filter { u -> u.id != user.id && u.memberships.any { it.company == company && it.active } }
                    .sortedBy { it.id }
                    .forEach { add(buildJsonObject { put("user_id", it.id); put("name", it.fullName ?: it.phone) }) }
            })
        }
    }

    route("POST", "/team/messages/{id}/react/") {
        val m = message(groups[0].toInt())
        val users = m.reactions.getOrPut(required("emoji")) { mutableSetOf() }
        if (!users.remove(user.id)) users += user.id
        messageJson(m)
    }

    route("POST", "/team/messages/{id}/tag/") {
        val m = message(groups[0].toInt())
        m.tag = str("tag").orEmpty()
        m.tagBy = if (m.tag.isEmpty()) null else user.id
        messageJson(m)
    }

    route("PATCH", "/team/messages/{id}/") {
        val m = ownMessage(groups[0].toInt())
        m.text = required("text")
        m.edited = true
        messageJson(m)
    }

    route("DELETE", "/team/messages/{id}/delete/") {
        val m = ownMessage(groups[0].toInt())
        m.deleted = true
        store.media.remove(attachmentUrl(m))
        204 to null
    }

    route("GET", "/team/tasks/") {
        val showDone = query["show_done"] == "true"
        buildJsonObject {
            put("results", buildJsonArray {
                team.tasks.filter { it.company == membership.company && (showDone || it.status != "done") }
                    .forEach { add(taskJson(it)) }
            })
        }
    }

    route("PATCH", "/team/tasks/{id}/") {
        val t = team.tasks.firstOrNull { it.id == groups[0].toInt() && it.company == membership.company }
            ?: throw HttpError(404, "Задача не найдена.")
        str("status")?.let { if (it !in setOf("open", "work", "done")) throw fieldError("status", "Неверный статус.") else t.status = it }
        taskJson(t)
    }

    route("GET", "/team/unread/") {
        val company = membership.company
        val counts = team.messages
            .filter { it.company == company && it.authorId != user.id && !it.deleted }
            .filter { team.visible(company, user.id, it.channel) }
            .filter { it.id > (team.lastRead[Triple(company, user.id, it.channel)] ?: 0) }
            .groupingBy { it.channel }.eachCount()
        buildJsonObject {
            put("total", counts.values.sum())
            put("channels", JsonObject(counts.mapValues { JsonPrimitive(it.value) }))
        }
    }

    route("GET", "/team/messages/") {
        val company = membership.company
        val channel = query["channel"] ?: throw fieldError("channel", "Обязательное поле.")
        if (!team.visible(company, user.id, channel)) throw HttpError(404, "Чат не найден.")
        val list = team.messages.filter { it.company == company && it.channel == channel }
        list.lastOrNull()?.let { team.lastRead[Triple(company, user.id, channel)] = it.id }
        buildJsonObject { put("results", buildJsonArray { list.forEach { add(messageJson(it)) } }) }
    }

    route("POST", "/team/messages/") {
        val company = membership.company
        val multipart = headers["content-type"].orEmpty().startsWith("multipart/")
        val form = if (multipart) multipart() else null
        val channel = (if (form != null) form.fields["channel"] else str("channel"))
            ?.takeIf { it.isNotBlank() } ?: throw fieldError("channel", "Обязательное поле.")
        if (!team.visible(company, user.id, channel)) throw HttpError(404, "Чат не найден.")
        val text = (if (form != null) form.fields["text"] else str("text")).orEmpty()
        val file = form?.files?.get("attachment")
        val replyTo = (if (form != null) form.fields["reply_to"] else str("reply_to"))?.toIntOrNull()?.let { message(it).id }
        val name = form?.let { fileName("attachment") } ?: "file"
        val message = team.post(company, channel, user.id, text, replyTo, file, name)
        file?.let { store.keep(attachmentUrl(message), it) }
        team.lastRead[Triple(company, user.id, channel)] = message.id
        201 to messageJson(message)
    }

    route("POST", "/team/tasks/") {
        val task = TeamTaskRecord(
            (team.tasks.maxOfOrNull { it.id } ?: 0) + 1, membership.company, required("title"),
            str("description").orEmpty(), str("ref_label").orEmpty(), str("ref_conversation")?.toIntOrNull(), user.id,
            str("priority").orEmpty(), str("assignee")?.toIntOrNull(), str("ref_deal")?.toIntOrNull(),
        )
        team.tasks += task
        201 to buildJsonObject {
            put("id", task.id)
            put("title", task.title)
            put("description", task.description)
            put("status", "open")
            put("ref_label", task.refLabel)
            task.refConversation?.let { put("ref_conversation", it) }
        }
    }

    route("GET", "/me/table-preferences/{key}/") {
        team.preferences[user.id to groups[0]] ?: JsonObject(emptyMap())
    }

    route("PUT", "/me/table-preferences/{key}/") {
        team.preferences[user.id to groups[0]] = json
        json
    }
}

/** The file name of the multipart part [field]. */
private fun Call.fileName(field: String): String? =
    formParts().firstOrNull { it.name == field }?.filename?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
