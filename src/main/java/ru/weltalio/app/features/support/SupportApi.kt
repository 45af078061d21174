/*
 * Builds requests for the support backend under one path prefix and sends them through ApiClient,
 * using sendRaw for JSON or empty replies and sendBytes for attachments. Replies from counts,
 * tickets, ticket and create are decoded with appJson. Any decoding failure is rethrown as
 * ApiError.Decoding, while errors raised by the client itself pass through unchanged. create and
 * sendMessage share the multipart builder. message and errorText turn a failed call into text for
 * the user.
 */
package ru.weltalio.app.features.support

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody

/**
 * Вызовы бэкенда поддержки. Ошибка разбора ответа выбрасывается как [ApiError.Decoding].
 */
object SupportApi {
    /**
     * Every path below is this prefix plus a segment ending in a slash.
     */
    private const val BASE = "/support"

    /** Размер страницы списка диалогов. */
    const val PAGE_SIZE: Int = 30

    /** Число непрочитанных для бейджа. */
    suspend fun counts(client: ApiClient): Int {
        // sendRaw sits outside the try, so network and HTTP errors reach the caller as the client
        // throws them; only parse errors are wrapped.
        val data = client.sendRaw(Endpoint(path = "$BASE/counts/"))
        val counts = try {
            appJson.decodeFromString(SupportCountsDto.serializer(), data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        // Only the unread count leaves this method; any other fields of the DTO are dropped here.
        return counts.unreadCount
    }

    /** Список диалогов пользователя. */
    suspend fun tickets(
        client: ApiClient,
        status: String,
        query: String,
        unreadOnly: Boolean,
        offset: Int,
    ): SupportTicketListDto {
        // status and q are always sent, even when empty; unread is added only when true. With
        // offset 60 and PAGE_SIZE 30, the request asks for the third page.
        val params = buildList {
            add("status" to status)
            add("q" to query)
            add("offset" to "$offset")
            add("limit" to "$PAGE_SIZE")
            if (unreadOnly) add("unread" to "1")
        }
        val data = client.sendRaw(Endpoint(path = "$BASE/tickets/", query = params))
        return try {
            appJson.decodeFromString(SupportTicketListDto.serializer(), data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Диалог по id; [before], если задан, уходит параметром `before`. */
    suspend fun ticket(client: ApiClient, id: Int, before: Int? = null): SupportTicketDto {
        // A null before leaves the parameter out entirely rather than sending an empty value.
        val params = if (before != null) listOf("before" to "$before") else emptyList()
        val data = client.sendRaw(Endpoint(path = "$BASE/tickets/$id/", query = params))
        return try {
            appJson.decodeFromString(SupportTicketDto.serializer(), data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Создаёт диалог с первым сообщением и вложениями. */
    suspend fun create(
        client: ApiClient,
        title: String,
        category: String,
        body: String,
        files: List<SupportFile>,
    ): SupportTicketDto {
        // The longer write timeout gives room to upload the attachment bytes inside the multipart
        // body.
        val endpoint = Endpoint(
            path = "$BASE/tickets/",
            method = HttpMethod.POST,
            body = multipart(listOf("title" to title, "category" to category, "body" to body), files),
            writeTimeoutSeconds = 120,
        )
        val data = client.sendRaw(endpoint)
        return try {
            appJson.decodeFromString(SupportTicketDto.serializer(), data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Отвечает в существующий диалог (multipart). */
    suspend fun sendMessage(client: ApiClient, ticketId: Int, body: String, files: List<SupportFile>) {
        val endpoint = Endpoint(
            path = "$BASE/tickets/$ticketId/messages/",
            method = HttpMethod.POST,
            body = multipart(listOf("body" to body), files),
            writeTimeoutSeconds = 120,
        )
        // The response body is discarded, so success means only that sendRaw did not throw.
        client.sendRaw(endpoint)
    }

    /** Меняет статус диалога. */
    suspend fun setStatus(client: ApiClient, id: Int, status: String) {
        // PATCH sends a JSON object with the single key status, for example {"status":"closed"}.
        val endpoint = Endpoint(
            path = "$BASE/tickets/$id/",
            method = HttpMethod.PATCH,
            body = JSONObject().put("status", status).jsonBody(),
        )
        client.sendRaw(endpoint)
    }

    /// Помечает тред прочитанным до [lastMessageId] (POST .../read/).
    suspend fun markRead(client: ApiClient, ticketId: Int, lastMessageId: Int) {
        // The body carries last_message_id, which marks how far the thread has been read.
        val endpoint = Endpoint(
            path = "$BASE/tickets/$ticketId/read/",
            method = HttpMethod.POST,
            body = JSONObject().put("last_message_id", lastMessageId).jsonBody(),
        )
        client.sendRaw(endpoint)
    }

    /** Вложение по id как байты. */
    suspend fun attachment(client: ApiClient, id: Int): ByteArray =
        client.sendBytes(Endpoint(path = "$BASE/attachments/$id/", readTimeoutSeconds = 120))

    /** Собирает multipart-тело поверх полей формы и опциональных вложений. */
    private fun multipart(fields: List<Pair<String, String>>, files: List<SupportFile>): RequestBody {
        // Each file becomes its own part under the repeated name attachments, with its own
        // filename and MIME type. With an empty list, the body holds only the text fields.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (name, value) -> body.addFormDataPart(name, value) }
        files.forEach { file ->
            body.addFormDataPart(
                name = "attachments",
                filename = file.name,
                body = file.bytes.toRequestBody(file.mime.toMediaType()),
            )
        }
        return body.build()
    }

    /** Текст ошибки бэкенда, иначе [fallback]. */
    fun message(error: Throwable, fallback: String): String = when (error) {
        is ApiError.Http -> errorText(error.body) ?: error.serverMessage?.takeIf { it.isNotBlank() } ?: fallback
        is ApiError -> error.message ?: fallback
        else -> fallback
    }

    /**
     * Достаёт текст ошибки из JSON-тела: пробует `detail`, затем `non_field_errors`,
     * затем первое непустое строковое значение среди остальных ключей (с обходом вложенных массивов и объектов).
     */
    internal fun errorText(body: String?): String? {
        // Blank strings count as missing. Arrays are searched by index and objects by key,
        // recursively. Numbers, booleans and JSON null yield null.
        fun pick(value: Any?): String? = when (value) {
            is String -> value.takeIf { it.isNotBlank() }
            is JSONArray -> (0 until value.length()).firstNotNullOfOrNull { pick(value.opt(it)) }
            is JSONObject -> value.keys().asSequence().firstNotNullOfOrNull { key -> pick(value.opt(key)) }
            else -> null
        }

        // Returning null here makes message fall back to serverMessage or to the fallback text.
        if (body.isNullOrBlank()) return null
        // A body that is not a JSON object, such as a top-level array or HTML, gives null instead
        // of throwing.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        // For {"detail":"","title":["Required"]}, detail is blank and non_field_errors is absent,
        // so the key scan reaches title and returns "Required".
        return pick(json.opt("detail"))
            ?: pick(json.opt("non_field_errors"))
            ?: json.keys().asSequence().firstNotNullOfOrNull { key -> pick(json.opt(key)) }
    }
}
