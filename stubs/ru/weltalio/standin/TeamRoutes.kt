/*
 * STAND-IN SERVER (not part of the app): the team chat. Messages live per company; reading a
 * channel marks it read for the reader; a user's table preferences (muted chats, folders) are
 * stored as sent.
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
)

/** A team task; tasks made from a CRM thread carry the conversation they refer to. */
class TeamTaskRecord(
    val id: Int,
    val company: String,
    val title: String,
    val description: String,
    val refLabel: String,
    val refConversation: Int?,
    val createdBy: Int,
)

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
            (channel.startsWith("dm:") && channel.split(':').drop(1).contains(userId.toString()))

    fun post(company: String, channel: String, authorId: Int, text: String) =
        TeamMessageRecord((messages.maxOfOrNull { it.id } ?: 0) + 1, company, channel, authorId, text)
            .also { messages += it }
}

fun StandInServer.teamRoutes() {
    val team = store.team

    fun Call.messageJson(m: TeamMessageRecord) = buildJsonObject {
        put("id", m.id)
        put("channel", m.channel)
        put("author_name", store.users[m.authorId]?.fullName.orEmpty())
        put("text", if (m.deleted) "" else m.text)
        put("deleted", m.deleted)
        put("mine", m.authorId == user.id)
        put("created_at", m.createdAt)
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
        val channel = required("channel")
        if (!team.visible(company, user.id, channel)) throw HttpError(404, "Чат не найден.")
        val message = team.post(company, channel, user.id, str("text").orEmpty())
        team.lastRead[Triple(company, user.id, channel)] = message.id
        201 to messageJson(message)
    }

    route("POST", "/team/tasks/") {
        val task = TeamTaskRecord(
            (team.tasks.maxOfOrNull { it.id } ?: 0) + 1, membership.company, required("title"),
            str("description").orEmpty(), str("ref_label").orEmpty(), str("ref_conversation")?.toIntOrNull(), user.id,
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
