/*
 * Wraps the returns-document HTTP endpoints: listing pages, fetching one return, creating a return
 * from a deal, and posting a return. Each function builds an Endpoint, sends it through the
 * caller's ApiClient with sendRaw, and decodes the raw text into DTOs with appJson. Decoding
 * failures are rethrown as ApiError.Decoding. Anything thrown by sendRaw propagates unwrapped. The
 * functions keep no shared state.
 */
package ru.weltalio.app.features.documents

import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody

object ReturnsApi {

    suspend fun list(client: ApiClient, page: Int, search: String?): DocPage<ReturnDTO> {
        // The page size is fixed at 30. The search term is dropped when it is null, empty or
        // whitespace, so page 2 with "  " sends only page=2 and page_size=30.
        val q = buildList {
            add("page" to page.toString())
            add("page_size" to "30")
            if (!search.isNullOrBlank()) add("search" to search)
        }
        val raw = client.sendRaw(Endpoint(path = "/documents/returns/", query = q))
        return try {
            appJson.decodeFromString<DocPage<ReturnDTO>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun detail(client: ApiClient, id: Int): ReturnDTO {
        val raw = client.sendRaw(Endpoint(path = "/documents/returns/$id/"))
        return try {
            appJson.decodeFromString<ReturnDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun create(
        client: ApiClient,
        originDealId: Int,
        productIds: List<Int>,
        comment: String = "",
    ): ReturnDTO {
        // Product ids go into the array in list order, and an empty list yields an empty array.
        val body = JSONObject()
            .put("origin_deal", originDealId)
            .put("product_ids", JSONArray().apply { productIds.forEach { put(it) } })
            .put("comment", comment)
        val raw = client.sendRaw(
            Endpoint(path = "/documents/returns/", method = HttpMethod.POST, body = jsonBody(body)),
        )
        return try {
            appJson.decodeFromString<ReturnDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun post(client: ApiClient, id: Int, source: Int?): ReturnDTO {
        // The "source" key is written only when source is non-null, so a null source sends an
        // empty object.
        val body = JSONObject().apply { if (source != null) put("source", source) }
        val raw = client.sendRaw(
            Endpoint(
                path = "/documents/returns/$id/post_doc/",
                method = HttpMethod.POST,
                body = jsonBody(body),
            ),
        )
        return try {
            appJson.decodeFromString<ReturnDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }
}
