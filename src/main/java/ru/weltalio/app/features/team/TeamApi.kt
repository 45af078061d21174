/*
 * Wraps the team section's server endpoints as suspend calls on an ApiClient. Each call builds an
 * Endpoint from a path, method, query and a JSON or multipart body, and sends it with sendRaw.
 * Calls that return data pass the raw response string through the private decode helper, and list
 * calls unwrap the results field of Listed. The object keeps no state of its own: muted chats and
 * chat folders live in server-side user preferences, read with GET and written back in full with
 * PUT. forwardMessage is built on sendMessage.
 */
package ru.weltalio.app.features.team

import android.content.Context

import kotlinx.serialization.decodeFromString

import org.json.JSONObject

import ru.weltalio.app.core.PickedFile
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod.DELETE
import ru.weltalio.app.core.net.HttpMethod.PATCH
import ru.weltalio.app.core.net.HttpMethod.POST
import ru.weltalio.app.core.net.HttpMethod.PUT
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody
import ru.weltalio.app.core.net.multipartBody
import ru.weltalio.app.core.video.PreparedVideo
import ru.weltalio.app.core.video.UploadCancel
import ru.weltalio.app.core.video.VideoUpload

/**
 * API раздела команды: люди, сообщения, задачи, приглушённые чаты и папки.
 */
object TeamApi {

    /** Разбор ответа сервера; любая ошибка разбора — [ApiError.Decoding]. */
    private inline fun <reified T> String.decode(): T =
        try {
            // The type parameter is reified, so each call site picks the target type, either
            // explicitly or from the expected return type.
            appJson.decodeFromString<T>(this)
        } catch (e: Exception) {
            // Any exception thrown while parsing is rethrown as ApiError.Decoding with the
            // original as its cause, so callers handle a single error type for bad payloads.
            throw ApiError.Decoding(e)
        }

    /** Люди для выбора получателя 1:1 (/team/people/). */
    suspend fun people(client: ApiClient): List<TeamPerson> =
        client.sendRaw(Endpoint("/team/people/")).decode<Listed<TeamPerson>>().results

    /** Сообщения канала. */
    suspend fun messages(client: ApiClient, channel: String): List<TeamMessage> =
        client.sendRaw(Endpoint("/team/messages/", query = listOf("channel" to channel)))
            .decode<Listed<TeamMessage>>().results

    /**
     * Posts a text message to the channel and returns the created message decoded from the
     * response.
     */
    suspend fun sendMessage(
        client: ApiClient, channel: String, text: String, replyTo: Int? = null,
    ): TeamMessage {
        val obj = JSONObject().put("channel", channel).put("text", text)
        // reply_to is added only when replyTo is non-null, so a plain message carries no such key
        // rather than a JSON null.
        replyTo?.let { obj.put("reply_to", it) }
        return client.sendRaw(Endpoint("/team/messages/", POST, body = jsonBody(obj)))
            .decode()
    }

    /** Отправка файла в группу/DM (multipart, поле "attachment"). */
    suspend fun sendAttachment(
        client: ApiClient, channel: String, text: String, file: PickedFile,
    ): TeamMessage = client.sendRaw(
        Endpoint(
            "/team/messages/", POST,
            body = multipartBody(
                fields = mapOf("channel" to channel, "text" to text),
                fileField = "attachment", fileName = file.name,
                fileMime = file.mime, fileBytes = file.bytes,
            ),
        )
    ).decode()

    /**
     * Видео в чат (multipart, поле "attachment"). Перед отправкой обновляется авторизация
     * загрузки. [cancel] может отменить загрузку.
     */
    suspend fun sendVideo(
        client: ApiClient, context: Context, channel: String, text: String,
        video: PreparedVideo, onProgress: (Long, Long) -> Unit, cancel: UploadCancel,
    ): TeamMessage {
        // Refresh the upload authorisation before building the request, so the token outlives
        // a long upload.
        VideoUpload.freshenAuth(client)
        // 10 мин: большое видео по медленному каналу.
        return client.sendRaw(
            Endpoint(
                "/team/messages/", POST,
                body = VideoUpload.multipart(
                    context, mapOf("channel" to channel, "text" to text), "attachment",
                    video, onProgress, cancel,
                ),
                readTimeoutSeconds = 600, writeTimeoutSeconds = 600,
                retryAfterUnauthorized = false,
                onCall = cancel::attach,
            ),
        ).decode()
    }

    /** Задачи (/team/tasks/). showDone — включать выполненные. */
    suspend fun tasks(client: ApiClient, showDone: Boolean): List<TeamTask> {
        // Asks for 200 items per page and returns the results of the single response; no further
        // pages are requested.
        val q = mutableListOf("page_size" to "200")
        // When showDone is false the parameter is left out entirely rather than sent as "false".
        if (showDone) q += "show_done" to "true"
        return client.sendRaw(Endpoint("/team/tasks/", query = q)).decode<Listed<TeamTask>>().results
    }

    /**
     * The response is not decoded and nothing is returned, so the caller learns only whether
     * sendRaw itself failed.
     */
    suspend fun createTask(
        client: ApiClient, title: String, description: String, assignee: Int?, priority: String,
    ) {
        val obj = JSONObject()
            .put("title", title)
            .put("description", description)
            .put("priority", priority)
        // assignee is left out when null, the same way reply_to is handled in sendMessage.
        assignee?.let { obj.put("assignee", it) }
        client.sendRaw(Endpoint("/team/tasks/", POST, body = jsonBody(obj)))
    }

    /** Переключить статус: open ↔ done. */
    suspend fun setTaskStatus(client: ApiClient, id: Int, done: Boolean) {
        // Only the status field is sent with PATCH: done=true becomes "done" and false becomes
        // "open".
        client.sendRaw(
            Endpoint(
                "/team/tasks/$id/", PATCH,
                body = jsonBody(JSONObject().put("status", if (done) "done" else "open")),
            )
        )
    }

    /** Список групп (/team/channels/). */
    suspend fun groups(client: ApiClient): List<TeamChannelGroup> =
        client.sendRaw(Endpoint("/team/channels/")).decode<Listed<TeamChannelGroup>>().results

    /** Все доступные DM. */
    suspend fun dms(client: ApiClient): List<TeamDm> =
        client.sendRaw(Endpoint("/team/messages/dms/")).decode<Listed<TeamDm>>().results

    /** Счётчики непрочитанных. */
    suspend fun unread(client: ApiClient): TeamUnread =
        client.sendRaw(Endpoint("/team/unread/")).decode()

    /** Приглушённые чаты — хранятся в настройках пользователя на сервере. */
    private const val MUTED = "/me/table-preferences/team-muted/"
    /**
     * A null keys field from the server becomes an empty set, and any duplicate keys collapse when
     * converted with toSet.
     */
    suspend fun muted(client: ApiClient): Set<String> =
        (client.sendRaw(Endpoint(MUTED)).decode<MutedBox>().keys ?: emptyList()).toSet()

    suspend fun saveMuted(client: ApiClient, keys: Set<String>) {
        // Keys are sorted before sending, so the same set always produces the same array order;
        // for example, {"b","a"} is sent as ["a","b"].
        client.sendRaw(
            Endpoint(
                MUTED, PUT,
                body = jsonBody(JSONObject().put("keys", org.json.JSONArray(keys.sorted()))),
            )
        )
    }

    /** Папки чатов: список папок с составом. */
    private const val FOLDERS = "/me/table-preferences/team-folders/"
    suspend fun folders(client: ApiClient): List<ChatFolder> {
        // The explicit FoldersBox type on the variable is what lets decode infer its type
        // parameter.
        val box: FoldersBox = client.sendRaw(Endpoint(FOLDERS)).decode()
        // A missing or null folders field yields an empty list instead of null.
        return box.folders ?: emptyList()
    }
    suspend fun saveFolders(client: ApiClient, list: List<ChatFolder>) {
        val arr = org.json.JSONArray()
        list.forEach {
            // Each folder is serialized by hand as id, name and a chats array, and the order of
            // the list is kept.
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("chats", org.json.JSONArray(it.chats)))
        }
        // The whole folder list is sent with PUT under the single "folders" key.
        client.sendRaw(Endpoint(FOLDERS, PUT, body = jsonBody(JSONObject().put("folders", arr))))
    }

    /** Переслать сообщение в чат [target]: туда уходит копия с подписью автора. */
    suspend fun forwardMessage(client: ApiClient, msg: TeamMessage, target: String): TeamMessage {
        // Only an empty author name falls back to the placeholder; a name made only of spaces is
        // kept as it is.
        val from = msg.authorName.ifEmpty { "коллеги" }
        // An empty text is replaced by a placeholder, because sendMessage forwards text only and
        // never the attachment itself.
        val body = msg.text.ifEmpty { "вложение" }
        // For example, an empty author and the text "hi" give "↪ Переслано от коллеги:\nhi". No
        // replyTo is passed, so the copy is a plain message.
        return sendMessage(client, target, "↪ Переслано от $from:\n$body")
    }

    /** Установить/сбросить тег сообщения. */
    suspend fun setTag(client: ApiClient, id: Int, tag: String): TeamMessage =
        client.sendRaw(
            Endpoint(
                "/team/messages/$id/tag/", POST,
                body = jsonBody(JSONObject().put("tag", tag)),
            )
        ).decode()

    /** Реакция на сообщение эмодзи [emoji]. */
    suspend fun react(client: ApiClient, id: Int, emoji: String): TeamMessage =
        client.sendRaw(
            Endpoint(
                "/team/messages/$id/react/", POST,
                body = jsonBody(JSONObject().put("emoji", emoji)),
            )
        ).decode()

    /** Редактировать своё сообщение (PATCH /team/messages/<id>/). */
    suspend fun editMessage(client: ApiClient, id: Int, text: String): TeamMessage =
        client.sendRaw(
            Endpoint("/team/messages/$id/", PATCH, body = jsonBody(JSONObject().put("text", text)))
        ).decode()

    /** Удалить своё сообщение. */
    suspend fun deleteMessage(client: ApiClient, id: Int) {
        // Uses DELETE on the dedicated delete/ sub-path, and the response body is ignored.
        client.sendRaw(Endpoint("/team/messages/$id/delete/", DELETE))
    }
}
