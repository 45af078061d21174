/*
 * Wraps the inventory document endpoints under /documents/inventories/. Each suspend function
 * builds an Endpoint with a path, an optional query, method and JSON body, sends it through the
 * caller's ApiClient.sendRaw and, in all but unscan, decodes the returned text with appJson into a
 * DTO, turning decode failures into ApiError.Decoding. The object holds no state; action calls
 * need an inventory id, such as one taken from list, detail or create. Label helpers map server
 * codes to Russian display text and fall back to the raw code.
 */
package ru.weltalio.app.features.inventory

import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody

/**
 * API мобильных инвентаризаций: `/documents/inventories/` (+ action).
 */
object InventoryApi {

    // ─── CRUD ────────────────────────────────────────────────────────────

    /**
     * Список инвентаризаций. Непустой [status] передаётся как `?cf.status=`.
     */
    suspend fun list(
        client: ApiClient,
        page: Int = 1,
        pageSize: Int = 30,
        status: String? = null,
    ): PaginatedInventories {
        // page and page_size are always sent. cf.status is added only for a non-null, non-empty
        // status: null or "" gives two pairs, while "completed" adds cf.status=completed.
        val query = buildList {
            add("page" to page.toString())
            add("page_size" to pageSize.toString())
            status?.takeIf { it.isNotEmpty() }
                ?.let { add("cf.status" to it) }
        }
        val data =
            client.sendRaw(
                Endpoint(path = "/documents/inventories/", query = query),
            )
        // Only decoding sits inside the try, so errors thrown by sendRaw reach the caller as they
        // are. Any exception from the decoder, such as a missing field, becomes ApiError.Decoding
        // with the cause kept.
        return try {
            appJson.decodeFromString<PaginatedInventories>(data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * No method is given, so the Endpoint default is used; the id goes into the path with its
     * trailing slash.
     */
    suspend fun detail(client: ApiClient, id: Int): InventoryDTO {
        val data =
            client.sendRaw(
                Endpoint(path = "/documents/inventories/$id/"),
            )
        return try {
            appJson.decodeFromString<InventoryDTO>(data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun create(
        client: ApiClient,
        inventoryType: String,
        warehouse: Int?,
        shelves: List<String>,
        comment: String?,
    ): InventoryDTO {
        // org.json drops a key whose put value is null, so a null warehouse or comment is left out
        // of the body. selection_filter is always present.
        val body =
            JSONObject()
                .put("inventory_type", inventoryType)
                .put("warehouse", warehouse)
                .put(
                    "selection_filter",
                    JSONObject().apply {
                        // With no shelves the filter is {}. With ["A1", "B2"] it becomes
                        // {"shelves":["A1","B2"]}, in list order.
                        if (shelves.isNotEmpty()) put("shelves", JSONArray().apply { shelves.forEach { put(it) } })
                    },
                )
                .put("comment", comment)
        val data =
            client.sendRaw(
                Endpoint(path = "/documents/inventories/", method = HttpMethod.POST, body = body.jsonBody()),
            )
        return try {
            appJson.decodeFromString<InventoryDTO>(data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ─── Action-эндпоинты ────────────────────────────────────────────────

    suspend fun scan(client: ApiClient, id: Int, productId: Int): ScanResponse {
        // Posts {"product": productId} to the scan action and decodes its ScanResponse.
        val data =
            client.sendRaw(
                Endpoint(
                    path = "/documents/inventories/$id/scan/",
                    method = HttpMethod.POST,
                    body = JSONObject().put("product", productId).jsonBody(),
                ),
            )
        return try {
            appJson.decodeFromString<ScanResponse>(data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun progress(client: ApiClient, id: Int): InventoryProgress {
        val data =
            client.sendRaw(
                Endpoint(path = "/documents/inventories/$id/progress/"),
            )
        return try {
            appJson.decodeFromString<InventoryProgress>(data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * The response text is returned undecoded, so callers get whatever body the server sends.
     */
    suspend fun unscan(client: ApiClient, id: Int, productId: Int): String =
        client.sendRaw(
            Endpoint(
                path = "/documents/inventories/$id/unscan/",
                method = HttpMethod.POST,
                body = JSONObject().put("product", productId).jsonBody(),
            ),
        )

    /**
     * Posts with no body and decodes the inventory returned in the response.
     */
    suspend fun complete(client: ApiClient, id: Int): InventoryDTO {
        val data =
            client.sendRaw(
                Endpoint(
                    path = "/documents/inventories/$id/complete/",
                    method = HttpMethod.POST,
                ),
            )
        return try {
            appJson.decodeFromString<InventoryDTO>(data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Like complete, but calls the cancel action.
     */
    suspend fun cancel(client: ApiClient, id: Int): InventoryDTO {
        val data =
            client.sendRaw(
                Endpoint(
                    path = "/documents/inventories/$id/cancel/",
                    method = HttpMethod.POST,
                ),
            )
        return try {
            appJson.decodeFromString<InventoryDTO>(data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Sends the target shelf code as {"shelf": shelf} and decodes the MoveMissingResponse.
     */
    suspend fun moveMissing(client: ApiClient, id: Int, shelf: String): MoveMissingResponse {
        val data =
            client.sendRaw(
                Endpoint(
                    path = "/documents/inventories/$id/move-missing/",
                    method = HttpMethod.POST,
                    body = JSONObject().put("shelf", shelf).jsonBody(),
                ),
            )
        return try {
            appJson.decodeFromString<MoveMissingResponse>(data)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ─── Лейблы ──────────────────────────────────────────────────────────

    fun typeLabel(value: String): String = types.firstOrNull { it.first == value }?.second ?: value

    /**
     * Unknown or new statuses pass through unchanged, so the UI shows the raw code rather than
     * failing.
     */
    fun statusLabel(status: String): String = when (status) {
        "in_progress" -> "В работе"
        "completed" -> "Выполнена"
        "cancelled" -> "Отменена"
        else -> status
    }

    /**
     * Pairs are (server code, display label) in menu order; typeLabel looks up the first element
     * and returns the value itself when nothing matches.
     */
    val types: List<Pair<String, String>> = listOf(
        "partial_warehouse" to "Часть склада (по полкам)",
        "parts_only" to "Автозапчасти",
        "wheels_only" to "Шины и диски",
    )
}
