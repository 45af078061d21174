/*
 * Wraps the marketplace REST endpoints as suspend functions on a stateless object; the caller
 * passes its ApiClient into every call. Each function builds an Endpoint from a path, optional
 * query pairs, an HTTP method and an optional JSON or multipart body, and sends it with sendRaw.
 * All functions except the delete ones decode the raw response text into a DTO through the private
 * decodeAs helper. The delete functions ignore the response text.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.decodeFromString
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody
import ru.weltalio.app.core.net.multipartBody

object MarketApi {
    // Разбор ответа через appJson; любая ошибка разбора — ApiError.Decoding.
    private inline fun <reified T> String.decodeAs(): T =
        try {
            // The function is inline because reified requires it, and reified T lets
            // decodeFromString pick the serializer for the concrete DTO, including generic ones
            // such as MarketPaginated<SaleDTO>.
            appJson.decodeFromString<T>(this)
        } catch (e: Exception) {
            // Errors thrown by sendRaw are not wrapped here: the receiver string is produced
            // before decodeAs runs. Catching the broad Exception type means a malformed payload
            // and a DTO field mismatch both end up as the same ApiError.Decoding, with the
            // original exception passed to it.
            throw ApiError.Decoding(e)
        }

    // ───── Profile + Rates + Showcase ─────

    suspend fun profile(client: ApiClient): MarketProfileDTO =
        client.sendRaw(Endpoint("/market/profile/")).decodeAs<MarketProfileDTO>()

    /**
     * The payload JSONObject is sent as given through jsonBody, and the profile in the response is
     * decoded and returned.
     */
    suspend fun updateProfile(client: ApiClient, payload: JSONObject): MarketProfileDTO =
        client.sendRaw(Endpoint("/market/profile/", method = HttpMethod.PATCH, body = jsonBody(payload))).decodeAs<MarketProfileDTO>()

    suspend fun rates(client: ApiClient): RatesDTO =
        client.sendRaw(Endpoint("/market/rates/")).decodeAs<RatesDTO>()

    suspend fun showcase(
        client: ApiClient,
        page: Int,
        search: String?,
        seller: String? = null,
    ): MarketPaginated<ShowcaseListingDTO> {
        // The query is an ordered list of pairs, and page always comes first; the optional filters
        // are appended after it only when present.
        val query = mutableListOf("page" to page.toString())
        // The search text is trimmed before the check, so "  lamp " is sent as "lamp" and "   "
        // adds no parameter.
        search?.trim()?.takeIf { it.isNotEmpty() }?.let { query += "search" to it }
        // The seller value is not trimmed: only null or "" is skipped, so " " would still be sent.
        seller?.takeIf { it.isNotEmpty() }?.let { query += "seller" to it }
        val raw = client.sendRaw(Endpoint("/market/showcase/", query = query))
        return raw.decodeAs<MarketPaginated<ShowcaseListingDTO>>()
    }

    /** Карточка одного объявления витрины. */
    suspend fun showcaseListing(client: ApiClient, id: Int): ShowcaseListingDTO =
        client.sendRaw(Endpoint("/market/showcase/$id/")).decodeAs<ShowcaseListingDTO>()

    /** Каталог товаров витрины. */
    suspend fun showcaseGoods(
        client: ApiClient,
        page: Int,
        search: String?,
    ): MarketPaginated<ShowcaseProductDTO> {
        // Uses the same page and trimmed-search rules as showcase, but has no seller filter.
        val query = mutableListOf("page" to page.toString())
        search?.trim()?.takeIf { it.isNotEmpty() }?.let { query += "search" to it }
        val raw = client.sendRaw(Endpoint("/market/showcase-goods/", query = query))
        return raw.decodeAs<MarketPaginated<ShowcaseProductDTO>>()
    }

    // ───── My Listings (write CRUD + photos) ────────

    suspend fun myListings(client: ApiClient, page: Int, supply: Int?): MarketPaginated<MyListingDTO> {
        val query = mutableListOf("page" to page.toString())
        // A null supply adds no filter, while 0 is sent as "0".
        supply?.let { query += "supply" to it.toString() }
        val raw = client.sendRaw(Endpoint("/market/my-listings/", query = query))
        return raw.decodeAs<MarketPaginated<MyListingDTO>>()
    }

    suspend fun createListing(client: ApiClient, payload: JSONObject): MyListingDTO =
        client.sendRaw(Endpoint("/market/my-listings/", method = HttpMethod.POST, body = jsonBody(payload))).decodeAs<MyListingDTO>()

    suspend fun updateListing(client: ApiClient, id: Int, payload: JSONObject): MyListingDTO =
        client.sendRaw(Endpoint("/market/my-listings/$id/", method = HttpMethod.PATCH, body = jsonBody(payload))).decodeAs<MyListingDTO>()

    suspend fun deleteListing(client: ApiClient, id: Int): Unit {
        // The response text is discarded, so a failure can only come from sendRaw itself.
        client.sendRaw(Endpoint("/market/my-listings/$id/", method = HttpMethod.DELETE))
    }

    // multipart upload фото. sortOrder кладётся в поле sort_order.
    suspend fun uploadPhoto(
        client: ApiClient,
        listingId: Int,
        jpegBytes: ByteArray,
        sortOrder: Int,
    ): MediaDTO {
        // The listing id and sort order go into the form as strings. The file name and the
        // image/jpeg type are fixed, so the caller must supply JPEG bytes.
        val body = multipartBody(
            fields = mapOf("listing" to listingId.toString(), "sort_order" to sortOrder.toString()),
            fileField = "image",
            fileName = "photo.jpg",
            fileMime = "image/jpeg",
            fileBytes = jpegBytes,
        )
        return client.sendRaw(Endpoint("/market/listing-photos/", method = HttpMethod.POST, body = body)).decodeAs<MediaDTO>()
    }

    suspend fun deleteMedia(client: ApiClient, id: Int): Unit {
        client.sendRaw(Endpoint("/market/listing-photos/$id/", method = HttpMethod.DELETE))
    }

    // ───── ERP: поставки + покупатели + продажи ─

    suspend fun supplies(client: ApiClient, page: Int = 1): MarketPaginated<SupplyDTO> {
        // There are no optional filters here, so an immutable list is enough; page defaults to 1.
        val query = listOf("page" to page.toString())
        return client.sendRaw(Endpoint("/market/supplies/", query = query)).decodeAs<MarketPaginated<SupplyDTO>>()
    }

    suspend fun createSupply(client: ApiClient, payload: JSONObject): SupplyDTO =
        client.sendRaw(Endpoint("/market/supplies/", method = HttpMethod.POST, body = jsonBody(payload))).decodeAs<SupplyDTO>()

    suspend fun updateSupply(client: ApiClient, id: Int, payload: JSONObject): SupplyDTO =
        client.sendRaw(Endpoint("/market/supplies/$id/", method = HttpMethod.PATCH, body = jsonBody(payload))).decodeAs<SupplyDTO>()

    suspend fun deleteSupply(client: ApiClient, id: Int): Unit {
        client.sendRaw(Endpoint("/market/supplies/$id/", method = HttpMethod.DELETE))
    }

    suspend fun customers(client: ApiClient, page: Int = 1): MarketPaginated<MarketCustomerDTO> {
        val query = listOf("page" to page.toString())
        return client.sendRaw(Endpoint("/market/customers/", query = query)).decodeAs<MarketPaginated<MarketCustomerDTO>>()
    }

    suspend fun createCustomer(client: ApiClient, payload: JSONObject): MarketCustomerDTO =
        client.sendRaw(Endpoint("/market/customers/", method = HttpMethod.POST, body = jsonBody(payload))).decodeAs<MarketCustomerDTO>()

    suspend fun updateCustomer(client: ApiClient, id: Int, payload: JSONObject): MarketCustomerDTO =
        client.sendRaw(Endpoint("/market/customers/$id/", method = HttpMethod.PATCH, body = jsonBody(payload))).decodeAs<MarketCustomerDTO>()

    suspend fun deleteCustomer(client: ApiClient, id: Int): Unit {
        client.sendRaw(Endpoint("/market/customers/$id/", method = HttpMethod.DELETE))
    }

    /** Продажи — здесь только просмотр. */
    suspend fun sales(client: ApiClient, page: Int = 1): MarketPaginated<SaleDTO> {
        val query = listOf("page" to page.toString())
        return client.sendRaw(Endpoint("/market/sales/", query = query)).decodeAs<MarketPaginated<SaleDTO>>()
    }

    suspend fun supplyAnalytics(client: ApiClient): SupplyAnalyticsDTO =
        client.sendRaw(Endpoint("/market/analytics/supplies/")).decodeAs<SupplyAnalyticsDTO>()

    // ───── «Мои товары» ────────

    suspend fun myProducts(client: ApiClient, page: Int = 1): MarketPaginated<MyProductDTO> =
        client.sendRaw(Endpoint("/market/my-products/", query = listOf("page" to page.toString())))
            .decodeAs<MarketPaginated<MyProductDTO>>()

    /**
     * Создание (POST /market/my-products/) и правка (PATCH …/<id>/) — ОДИН
     * обработчик, multipart: поля строками + опциональная картинка «image».
     */
    suspend fun saveProduct(
        client: ApiClient,
        id: Int?,
        fields: Map<String, String>,
        imageBytes: ByteArray?,
    ): MyProductDTO {
        // fileField is null whenever imageBytes is null, so multipartBody is told there is no
        // file. fileName and fileMime are passed in either case.
        val body = multipartBody(
            fields = fields,
            fileField = if (imageBytes != null) "image" else null,
            fileName = "photo.jpg",
            fileMime = "image/jpeg",
            fileBytes = imageBytes,
        )
        // The id picks both the path and the method. For example, null gives POST
        // /market/my-products/ and 7 gives PATCH /market/my-products/7/.
        val path = if (id == null) "/market/my-products/" else "/market/my-products/$id/"
        val method = if (id == null) HttpMethod.POST else HttpMethod.PATCH
        return client.sendRaw(Endpoint(path, method = method, body = body)).decodeAs<MyProductDTO>()
    }

    suspend fun deleteProduct(client: ApiClient, id: Int): Unit {
        client.sendRaw(Endpoint("/market/my-products/$id/", method = HttpMethod.DELETE))
    }

    // ───── Бронирования ────────────────────

    suspend fun orders(
        client: ApiClient,
        role: String? = null,
        status: String? = null,
    ): MarketPaginated<OrderDTO> {
        // The page is fixed at "1", so this call only ever asks for the first page. An empty role
        // or status string is still sent, unlike the trimmed search filter in showcase.
        val query = mutableListOf("page" to "1")
        role?.let { query += "role" to it }
        status?.let { query += "status" to it }
        val raw = client.sendRaw(Endpoint("/market/orders/", query = query))
        return raw.decodeAs<MarketPaginated<OrderDTO>>()
    }

    /** Бронь объявления с комментарием. */
    suspend fun createOrder(
        client: ApiClient,
        listingId: Int,
        comment: String,
    ): OrderDTO {
        // JSONObject.put returns the same object, which allows chaining; an empty comment is still
        // included in the payload.
        val payload = JSONObject()
            .put("listing", listingId)
            .put("comment", comment)
        val raw = client.sendRaw(
            Endpoint("/market/orders/", method = HttpMethod.POST, body = jsonBody(payload)),
        )
        return raw.decodeAs<OrderDTO>()
    }

    /** Действие над бронью: POST /market/orders/<id>/<action>/, причина — необязательна. */
    suspend fun orderAction(
        client: ApiClient,
        id: Int,
        action: String,
        reason: String? = null,
    ): OrderDTO {
        // A null or empty reason leaves the request with no body at all. Otherwise the body is
        // {"reason": reason}.
        val payload = if (!reason.isNullOrEmpty()) {
            jsonBody(JSONObject().put("reason", reason))
        } else null
        // The action is inserted into the path unchanged, so id 5 gives
        // /market/orders/5/<action>/.
        val raw = client.sendRaw(
            Endpoint("/market/orders/$id/$action/", method = HttpMethod.POST, body = payload),
        )
        return raw.decodeAs<OrderDTO>()
    }

    suspend fun pendingCount(client: ApiClient): PendingCountDTO {
        val raw = client.sendRaw(Endpoint("/market/orders/pending-count/"))
        return raw.decodeAs<PendingCountDTO>()
    }
}
