/*
 * Wraps the server's write-off document endpoints as suspend calls over an ApiClient. Each call
 * builds an Endpoint, gets the raw response text from sendRaw and decodes it with appJson into a
 * DTO. Any decoding exception is rethrown wrapped in ApiError.Decoding, while exceptions from
 * sendRaw itself pass through unchanged. The reasons list pairs machine codes with display labels,
 * and reasonLabel looks a code up in it.
 */
package ru.weltalio.app.features.writeoffs

import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody

/** Списания: /documents/writeoffs/. Raw-JSON → kotlinx-serializable. */
object WriteoffsApi {
    // Причины списания: машинный код → подпись.
    val reasons: List<Pair<String, String>> = listOf(
        "damage" to "Поломка/повреждение",
        "theft" to "Кража/утеря",
        "disposal" to "Утилизация",
        "inventory_loss" to "Недостача (по инвентаризации)",
        "other" to "Другое",
    )

    suspend fun list(
        client: ApiClient,
        page: Int = 1,
        pageSize: Int = 30,
        status: String? = null,
        search: String? = null,
    ): PaginatedWriteoffs {
        // Paging parameters always come first, and the optional filters are appended after them.
        val q = mutableListOf("page" to page.toString(), "page_size" to pageSize.toString())
        // A null or empty status sends no cf.status parameter, so the list is not filtered by
        // status.
        if (!status.isNullOrEmpty()) q.add("cf.status" to status)
        // The search text is trimmed before use, so "  abc " is sent as "abc" and a blank search
        // adds no parameter.
        search?.trim()?.let { if (it.isNotEmpty()) q.add("search" to it) }
        val raw = client.sendRaw(Endpoint(path = "/documents/writeoffs/", query = q))
        return try { appJson.decodeFromString<PaginatedWriteoffs>(raw) } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    suspend fun detail(client: ApiClient, id: Int): WriteoffDTO {
        val raw = client.sendRaw(Endpoint(path = "/documents/writeoffs/$id/"))
        return try { appJson.decodeFromString<WriteoffDTO>(raw) } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    suspend fun create(client: ApiClient, warehouse: Int, reason: String?, productIds: List<Int>, comment: String?): WriteoffDTO {
        // With org.json, putting a null value removes the key, so a null reason or comment is left
        // out of the body rather than sent as null; product ids keep their order in the array.
        val body = jsonBody(JSONObject()
            .put("warehouse", warehouse)
            .put("reason", reason)
            .put("product_ids", JSONArray().apply { productIds.forEach { put(it) } })
            .put("comment", comment))
        // A POST to the collection path creates the document, and the reply is decoded as the new
        // write-off.
        val raw = client.sendRaw(Endpoint(path = "/documents/writeoffs/", method = HttpMethod.POST, body = body))
        return try { appJson.decodeFromString<WriteoffDTO>(raw) } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    suspend fun postDoc(client: ApiClient, id: Int): WriteoffDTO {
        // Posting and unposting are action paths under the document id, and both return the
        // updated document.
        val raw = client.sendRaw(Endpoint(path = "/documents/writeoffs/$id/post_doc/", method = HttpMethod.POST))
        return try { appJson.decodeFromString<WriteoffDTO>(raw) } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    suspend fun unpostDoc(client: ApiClient, id: Int): WriteoffDTO {
        val raw = client.sendRaw(Endpoint(path = "/documents/writeoffs/$id/unpost_doc/", method = HttpMethod.POST))
        return try { appJson.decodeFromString<WriteoffDTO>(raw) } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    suspend fun addLines(client: ApiClient, id: Int, productIds: List<Int>): WriteoffDTO {
        val body = jsonBody(JSONObject().put("product_ids", JSONArray().apply { productIds.forEach { put(it) } }))
        val raw = client.sendRaw(Endpoint(path = "/documents/writeoffs/$id/add_lines/", method = HttpMethod.POST, body = body))
        // The add_lines reply wraps the document, so only its writeoff field is returned.
        return try { appJson.decodeFromString<WriteoffAddLinesResponse>(raw).writeoff }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    suspend fun removeLine(client: ApiClient, id: Int, lineId: Int): WriteoffDTO {
        // Only one line is removed per call, identified by its line id.
        val body = jsonBody(JSONObject().put("line_id", lineId))
        val raw = client.sendRaw(Endpoint(path = "/documents/writeoffs/$id/remove_line/", method = HttpMethod.POST, body = body))
        return try { appJson.decodeFromString<WriteoffDTO>(raw) } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Человекочитаемая причина по машинному коду (для бейджей/карточек). */
    fun reasonLabel(value: String): String = reasons.find { it.first == value }?.second ?: value
}
