/*
 * Wraps the CRM, team task and mail HTTP endpoints as suspend functions that take an ApiClient on
 * every call, so the object holds no state of its own. Each function builds an Endpoint with a
 * path, an optional query list, a method and a body, and hands it to the client's sendRaw or
 * sendBytes. Functions that return data decode the raw string with appJson into a model type. Any
 * decoding exception is rethrown as ApiError.Decoding. Action calls such as take, release and
 * PATCH ignore the response body.
 */
package ru.weltalio.app.features.crm

import ru.weltalio.app.core.PickedFile
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody
import ru.weltalio.app.core.net.multipartBody

object CrmApi {
    suspend fun conversations(
        client: ApiClient, unread: Boolean, important: Boolean, awaiting: Boolean,
        mine: Boolean, search: String
    ): CrmPage<Conversation> {
        // Filter flags are added only when true, so false leaves the parameter out instead of
        // sending "false". For example, unread=true with search "  abc " gives page_size=100,
        // unread=true, search=abc.
        val q = mutableListOf<Pair<String, String>>("page_size" to "100")
        if (unread) q += "unread" to "true"
        if (important) q += "important" to "true"
        if (awaiting) q += "awaiting" to "true"
        if (mine) q += "mine" to "true"
        // A search that is blank after trimming adds no parameter, so the server sees no search
        // filter.
        search.trim().takeIf { it.isNotEmpty() }?.let { q += "search" to it }
        val raw = client.sendRaw(Endpoint("/crm/conversations/", query = q))
        // Only decoding sits inside the try, so exceptions thrown by sendRaw itself propagate
        // unchanged rather than as ApiError.Decoding.
        return try {
            appJson.decodeFromString(CrmPage.serializer(Conversation.serializer()), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun conversation(client: ApiClient, id: Int): ConversationDetail {
        val raw = client.sendRaw(Endpoint("/crm/conversations/$id/"))
        return try {
            appJson.decodeFromString(ConversationDetail.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun counts(client: ApiClient): CrmCounts {
        val raw = client.sendRaw(Endpoint("/crm/conversations/counts/"))
        return try {
            appJson.decodeFromString(CrmCounts.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun reply(client: ApiClient, id: Int, text: String): CrmMessage {
        // The request body is the JSON object {"text": text}, and the response is decoded as the
        // single created message.
        val raw = client.sendRaw(Endpoint("/crm/conversations/$id/reply/", method = HttpMethod.POST, body = jsonBody(org.json.JSONObject().put("text", text))))
        return try {
            appJson.decodeFromString(CrmMessage.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun sendPhoto(client: ApiClient, id: Int, file: PickedFile): CrmMessage {
        val raw = client.sendRaw(
            Endpoint(
                "/crm/conversations/$id/send-photo/",
                method = HttpMethod.POST,
                body = multipartBody(emptyMap(), "file", file.name, file.mime, file.bytes),
            ),
        )
        return try {
            appJson.decodeFromString(CrmMessage.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * These action endpoints are POSTed with no body, and their response body is discarded.
     */
    suspend fun take(client: ApiClient, id: Int) { client.sendRaw(Endpoint("/crm/conversations/$id/take/", method = HttpMethod.POST)) }
    suspend fun release(client: ApiClient, id: Int) { client.sendRaw(Endpoint("/crm/conversations/$id/release/", method = HttpMethod.POST)) }
    suspend fun refresh(client: ApiClient, id: Int) { client.sendRaw(Endpoint("/crm/conversations/$id/refresh/", method = HttpMethod.POST)) }

    /**
     * The caller's JSON object is sent as the PATCH body as it is, so only the keys it contains
     * are submitted.
     */
    suspend fun patchConversation(client: ApiClient, id: Int, body: org.json.JSONObject) {
        client.sendRaw(Endpoint("/crm/conversations/$id/", method = HttpMethod.PATCH, body = jsonBody(body)))
    }

    // Флаг «Важное» — PATCH поля pinned.
    suspend fun setPinned(client: ApiClient, id: Int, pinned: Boolean) =
        patchConversation(client, id, org.json.JSONObject().put("pinned", pinned))

    // Задача из чата — в team/tasks.
    suspend fun createTeamTask(client: ApiClient, title: String, description: String, refConversation: Int?, refLabel: String) {
        // title, description and ref_label are always sent, while ref_conversation is added only
        // when a conversation id is given.
        client.sendRaw(Endpoint("/team/tasks/", method = HttpMethod.POST, body = jsonBody(org.json.JSONObject().apply {
            put("title", title); put("description", description); put("ref_label", refLabel)
            refConversation?.let { put("ref_conversation", it) }
        })))
    }

    // ── Звонки ──
    suspend fun calls(client: ApiClient, missed: Boolean, search: String): CrmPage<CrmCall> {
        // Calls use a larger fixed page size of 150 and have one filter, missed, which is also
        // sent only when true.
        val q = mutableListOf<Pair<String, String>>("page_size" to "150")
        if (missed) q += "missed" to "true"
        search.trim().takeIf { it.isNotEmpty() }?.let { q += "search" to it }
        val raw = client.sendRaw(Endpoint("/crm/calls/", query = q))
        return try {
            appJson.decodeFromString(CrmPage.serializer(CrmCall.serializer()), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }
    /**
     * Sends a POST with no body and no response handling.
     */
    suspend fun markCallsSeen(client: ApiClient) { client.sendRaw(Endpoint("/crm/calls/mark-seen/", method = HttpMethod.POST)) }
    /** Байты записи разговора. */
    suspend fun callRecord(client: ApiClient, id: Int, onCall: ((okhttp3.Call) -> Unit)? = null): ByteArray =
        client.sendBytes(Endpoint("/crm/calls/$id/record/", onCall = onCall))

    // ── Логистика ──
    suspend fun logistics(client: ApiClient, archived: Boolean): List<LogisticsOrder> {
        // Unlike the conversation flags, archived is always sent, as the string "true" or "false",
        // together with a page size of 200.
        val raw = client.sendRaw(Endpoint("/crm/logistics/", query = listOf("archived" to archived.toString(), "page_size" to "200")))
        val page = try {
            appJson.decodeFromString(CrmResults.serializer(LogisticsOrder.serializer()), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        // Only the results list is returned and the rest of the page wrapper is dropped, so
        // callers get at most what this one response holds.
        return page.results
    }
    suspend fun setLogisticsStage(client: ApiClient, id: Int, stage: String) {
        client.sendRaw(Endpoint("/crm/logistics/$id/", method = HttpMethod.PATCH, body = jsonBody(org.json.JSONObject().put("stage", stage))))
    }
    suspend fun createDealFromLogistics(client: ApiClient, id: Int): DealResult {
        val raw = client.sendRaw(Endpoint("/crm/logistics/$id/create-deal/", method = HttpMethod.POST))
        return try {
            appJson.decodeFromString(DealResult.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Почта ──
    suspend fun mailThreads(client: ApiClient, query: String): List<MailThread> {
        val q = mutableListOf<Pair<String, String>>()
        // No page size is set here, and a blank query sends the request with no parameters at all.
        query.trim().takeIf { it.isNotEmpty() }?.let { q += "q" to it }
        val raw = client.sendRaw(Endpoint("/crm/mail/threads/", query = q))
        val page = try {
            appJson.decodeFromString(CrmResults.serializer(MailThread.serializer()), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return page.results
    }
    suspend fun mailMessages(client: ApiClient, key: String): List<MailMessage> {
        // The key is passed through as it is, without trimming, as the only query parameter.
        val raw = client.sendRaw(Endpoint("/crm/mail/messages/", query = listOf("key" to key)))
        val page = try {
            appJson.decodeFromString(CrmResults.serializer(MailMessage.serializer()), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return page.results
    }
    suspend fun replyMail(client: ApiClient, key: String, body: String) {
        // The JSON body carries the thread key and the reply text, and no response is decoded.
        client.sendRaw(Endpoint("/crm/mail/reply/", method = HttpMethod.POST, body = jsonBody(org.json.JSONObject().put("key", key).put("body", body))))
    }

}
