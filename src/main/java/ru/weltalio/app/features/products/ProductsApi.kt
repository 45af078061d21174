/*
 * Wraps the product HTTP endpoints. Each call builds an Endpoint from a path, an optional query, a
 * method, a body and timeouts, then sends it through ApiClient.sendRaw. It decodes the returned
 * text with appJson and rethrows any decoding exception as ApiError.Decoding, while errors from
 * sendRaw itself reach the caller unchanged. list and groupCounts both build their column filters
 * with columnFilterParams, so they send identical cf.<column> keys. Writes send JSON or multipart
 * bodies. ProductsApi holds no state, and the caller passes the client on every call.
 */
package ru.weltalio.app.features.products

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody
import ru.weltalio.app.core.net.multipartBody
import ru.weltalio.app.core.net.multipartFileBody

/** A product lookup with several matches needs a choice when any of them is deleted. */
fun BarcodeLookupResponse.needsChoice(): Boolean =
    kind == "product" && products.size > 1 && products.any { it.isDeleted }

/**
 * Copies the strings into a new org.json array in list order, keeping duplicates; an empty list
 * gives an empty array.
 */
fun jsonArray(items: List<String>): JSONArray {
    val array = JSONArray()
    for (item in items) {
        array.put(item)
    }
    return array
}

/**
 * In seconds; used here only by uploadVideo, for both its write and read timeouts.
 */
private const val VIDEO_UPLOAD_TIMEOUT_SECONDS = 600L

/**
 * Products API.
 */
object ProductsApi {

    /**
     * Список продуктов (пагинированный). Параметры = бэкенд-фильтры:
     * поиск, статус приёмки, тип, донор, цена (range),
     * сортировка, фильтры колонок `cf.<col>` и исключение наборной фурнитуры.
     */
    suspend fun list(
        client: ApiClient,
        page: Int = 1,
        pageSize: Int = 50,
        search: String? = null,
        receiptStatus: String? = null,
        type: String? = null,
        donor: Int? = null,
        priceMin: String? = null,
        priceMax: String? = null,
        ordering: String? = null,
        filters: Map<String, String> = emptyMap(),
        hideKitSupplies: Boolean = false,
    ): PaginatedProducts {
        // Pairs are added in a fixed order. page and page_size are always sent, and each filter is
        // added only when present, so an omitted filter leaves no key at all.
        val query = buildList {
            add("page" to page.toString())
            add("page_size" to pageSize.toString())
            // Search is trimmed and dropped when blank, so "  " sends no q parameter.
            search?.trim()?.takeIf { it.isNotEmpty() }?.let { add("q" to it) }
            // "all" means no receipt filter and is left out; any other value is sent unchanged.
            receiptStatus?.let { av -> (if (av == "all") null else av)?.let { add("receipt_status" to it) } }
            type?.let { add("type" to it) }
            donor?.let { add("donor" to it.toString()) }
            // Цена: один диапазон `cf.price` в виде "min-max"
            val lo = priceMin?.trim()?.replace(',', '.').orEmpty()
            val hi = priceMax?.trim()?.replace(',', '.').orEmpty()
            // An open bound stays empty on its side of the dash: only priceMax 200 gives "-200",
            // and when both are empty no key is added.
            if (lo.isNotEmpty() || hi.isNotEmpty()) add("cf.price" to "$lo-$hi")
            // Unlike search, ordering is not trimmed; only a zero-length value is dropped.
            ordering?.takeIf { it.isNotEmpty() }?.let { add("ordering" to it) }
            // Column filters follow the fixed keys, sorted by column name, with values trimmed and
            // blanks dropped. For example {"b": " x ", "a": ""} yields only cf.b=x.
            addAll(columnFilterParams(filters))
            // The flag goes as "1" only when true; false omits the key rather than sending 0.
            if (hideKitSupplies) add("hide_kit_supplies" to "1")
        }
        // Network and HTTP failures raised by sendRaw are not caught here; only the decode below
        // maps its failure to ApiError.Decoding.
        val raw = client.sendRaw(Endpoint(path = "/products/", query = query))
        return try { appJson.decodeFromString(PaginatedProducts.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** `cf.`-параметры для AND-фильтров колонок. */
    fun columnFilterParams(filters: Map<String, String>): List<Pair<String, String>> =
        filters.entries
            .sortedBy { it.key }
            .mapNotNull { (col, raw) -> raw.trim().takeIf { it.isNotEmpty() }?.let { "cf.$col" to it } }

    /** Карточка продукта. */
    suspend fun detail(client: ApiClient, id: Int): ProductDetail {
        // Same send-then-decode pattern as list, with no query and a ProductDetail result.
        val raw = client.sendRaw(Endpoint(path = "/products/$id/"))
        return try { appJson.decodeFromString(ProductDetail.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Сгруппированные продукты. */
    suspend fun same(client: ApiClient, id: Int): SameProducts {
        // Returns the products grouped with this id, decoded as SameProducts.
        val raw = client.sendRaw(Endpoint(path = "/products/$id/same/"))
        return try { appJson.decodeFromString(SameProducts.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    // ── Группировка ──────────────────────────────────────────────────────────

    /**
     * Счётчики группировки под текущие фильтры. `/products/group-counts/`.
     */
    suspend fun groupCounts(
        client: ApiClient,
        search: String? = null,
        type: String? = null,
        donor: Int? = null,
        filters: Map<String, String> = emptyMap(),
        hideKitSupplies: Boolean = false,
    ): GroupCounts {
        // Uses the same filter keys as list, minus paging, receipt status, price and ordering, so
        // the counts follow only search, type, donor, column and kit filters.
        val query = buildList {
            search?.trim()?.takeIf { it.isNotEmpty() }?.let { add("q" to it) }
            type?.let { add("type" to it) }
            donor?.let { add("donor" to it.toString()) }
            addAll(columnFilterParams(filters))
            if (hideKitSupplies) add("hide_kit_supplies" to "1")
        }
        val raw = client.sendRaw(Endpoint(path = "/products/group-counts/", query = query))
        return try { appJson.decodeFromString(GroupCounts.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    // ── Запись ───────────────────────────────────────────────────────────────

    /** PATCH продукта (произвольные поля). */
    suspend fun update(client: ApiClient, id: Int, payload: JSONObject): ProductDetail {
        // The payload is sent as given, so the caller decides which fields the PATCH carries.
        val raw = client.sendRaw(
            Endpoint(path = "/products/$id/", method = HttpMethod.PATCH, body = payload.jsonBody())
        )
        return try { appJson.decodeFromString(ProductDetail.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /**
     * Converts the typed request with toJson and delegates to the JSONObject overload, so both
     * share one send and decode path.
     */
    suspend fun update(client: ApiClient, id: Int, request: ProductUpdateRequest): ProductDetail =
        update(client, id, request.toJson())

    /** Назначить полку по коду. `/products/<id>/assign-shelf/`. */
    suspend fun assignShelf(client: ApiClient, id: Int, code: String): ProductDetail {
        // The shelf code is trimmed before sending, and the reply is decoded as a full
        // ProductDetail.
        val body = JSONObject().put("code", code.trim())
        val raw = client.sendRaw(
            Endpoint(path = "/products/$id/assign-shelf/", method = HttpMethod.POST, body = body.jsonBody())
        )
        return try { appJson.decodeFromString(ProductDetail.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** История продукта. */
    suspend fun history(client: ApiClient, id: Int): List<ProductHistoryEntry> {
        val raw = client.sendRaw(Endpoint(path = "/products/$id/history/"))
        // The reply is a bare JSON array, not a paginated object, so it is decoded with a list
        // serializer.
        return try { appJson.decodeFromString(ListSerializer(ProductHistoryEntry.serializer()), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Движения по продукту. `/products/<id>/movement/`. */
    suspend fun movement(client: ApiClient, id: Int): ProductMovementResponse {
        val raw = client.sendRaw(Endpoint(path = "/products/$id/movement/"))
        return try { appJson.decodeFromString(ProductMovementResponse.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /**
     * Полный список складов (page_size=200).
     */
    suspend fun warehouses(client: ApiClient): List<Warehouse> {
        // Only the first page is requested, with page_size 200, and just its results list is
        // returned; any further pages are not fetched.
        val raw = client.sendRaw(Endpoint(path = "/warehouses/", query = listOf("page_size" to "200")))
        return try {
            appJson.decodeFromString(PaginatedWarehouses.serializer(), raw).results
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Фото (многофото) ──────────────────────────────────────────────────────
    // POST multipart(product, sort_order?, image) → ProductPhoto;
    // /rotate/ (JSON degrees); DELETE.

    /** Добавить фото к продукту. */
    suspend fun uploadPhoto(client: ApiClient, productId: Int, jpegBytes: ByteArray, sortOrder: Int? = null): ProductPhoto {
        // The form carries the product id and, only when given, sort_order. The image part is
        // always named photo.jpg with type image/jpeg, whatever the bytes hold.
        val body = multipartBody(
            buildMap { put("product", productId.toString()); sortOrder?.let { put("sort_order", it.toString()) } },
            "image",
            "photo.jpg",
            "image/jpeg",
            jpegBytes,
        )
        // The created photo is decoded from the reply as a ProductPhoto.
        val raw = client.sendRaw(Endpoint(path = "/products/photos/", method = HttpMethod.POST, body = body))
        return try { appJson.decodeFromString(ProductPhoto.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Повернуть фото на [degrees]. */
    suspend fun rotatePhoto(client: ApiClient, photoId: Int, degrees: Int = 90) {
        // The reply text is ignored, so this returns Unit and can fail only with what sendRaw
        // throws.
        client.sendRaw(
            Endpoint(
                path = "/products/photos/$photoId/rotate/",
                method = HttpMethod.POST,
                body = JSONObject().put("degrees", degrees).jsonBody(),
            )
        )
    }

    /** Удалить фото. */
    suspend fun deletePhoto(client: ApiClient, photoId: Int) {
        // As with rotation, nothing is decoded from the reply.
        client.sendRaw(Endpoint(path = "/products/photos/$photoId/", method = HttpMethod.DELETE))
    }

    /** Изменить порядок фото (sort_order). Возвращает обновлённый ProductPhoto. */
    suspend fun updatePhotoSortOrder(
        client: ApiClient,
        photoId: Int,
        sortOrder: Int,
    ): ProductPhoto {
        // PATCH multipart body с одним полем, без файла.
        val body = multipartBody(mapOf("sort_order" to sortOrder.toString()))
        // The order travels as multipart form data even though this is a PATCH, unlike update,
        // which sends JSON.
        val raw = client.sendRaw(
            Endpoint(path = "/products/photos/$photoId/", method = HttpMethod.PATCH, body = body)
        )
        // The reply is decoded as the changed ProductPhoto, so the caller can take the stored
        // order from it.
        return try { appJson.decodeFromString(ProductPhoto.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    // ── Видео ─────────────────────────────────────────────────────────────────
    // POST /products/<id>/video/ — multipart, только файл (без доп. полей).
    // DELETE /products/<id>/video/ — удаление видео продукта.

    /** Залить видео в продукт. */
    suspend fun uploadVideo(
        client: ApiClient,
        productId: Int,
        file: File,
        mime: String?,
    ): ProductVideoResponse {
        // Multipart строится из файла; поля формы по умолчанию.
        val body = multipartFileBody(
            fileField = "video",
            fileName = file.name,
            fileMime = mime ?: "video/mp4",
            file = file,
        )
        // A null mime falls back to video/mp4, and the part keeps the file's own name. Write and
        // read timeouts are both 600 s, ten minutes, for sending the file and for waiting on the
        // reply.
        val raw = client.sendRaw(
            Endpoint(
                path = "/products/$productId/video/",
                method = HttpMethod.POST,
                body = body,
                writeTimeoutSeconds = VIDEO_UPLOAD_TIMEOUT_SECONDS,
                readTimeoutSeconds = VIDEO_UPLOAD_TIMEOUT_SECONDS,
            )
        )
        // Decoding follows the same ApiError.Decoding mapping as the other calls.
        return try { appJson.decodeFromString(ProductVideoResponse.serializer(), raw) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Удалить видео продукта. */
    suspend fun deleteVideo(client: ApiClient, productId: Int) {
        // Nothing is decoded; only sendRaw errors reach the caller.
        client.sendRaw(
            Endpoint(path = "/products/$productId/video/", method = HttpMethod.DELETE)
        )
    }
}
