/*
 * Thin suspend wrappers over ApiClient.sendRaw for the market backend and the account endpoints
 * under /auth/. Each call builds an Endpoint from a path, an HTTP method, query pairs and a body,
 * sends it through the caller's client, and decodes the raw response text with appJson into the
 * expected DTO. Bodies are JSON (via jsonBody) or multipart with one file (via multipartBody). The
 * object holds no mutable state. The only shared data is the fixed supplyLocations list, and since
 * the client is passed into every call, no call order is required. A few pure helpers pick a MIME
 * type from a filename, map supply codes to labels and shorten timestamps for display.
 */
package ru.weltalio.app.features.market

import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody
import ru.weltalio.app.core.net.multipartBody

object MarketParityApi {

    // ── Файлы выставки ──
    suspend fun listingFiles(client: ApiClient, listing: Int): List<ListingFileDTO> {
        // Asks for a single page of at most 200 files for the listing, with the id sent as a
        // string query value. Only the results list of that one response is returned.
        val raw = client.sendRaw(Endpoint(
            "/market/listing-files/",
            query = listOf("listing" to listing.toString(), "page_size" to "200"),
        ))
        // Any exception thrown while decoding is rethrown as ApiError.Decoding with the original
        // as its cause. Callers then see one error type for a malformed body, separate from
        // whatever sendRaw itself throws.
        val page = try {
            appJson.decodeFromString<MarketPaginated<ListingFileDTO>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return page.results
    }

    /**
     * The listing id and sort_order go as text fields, and the bytes go under the "file" part. The
     * content type comes from mimeType on the filename, so "scan.PDF" is sent as application/pdf
     * and "data.bin" as application/octet-stream.
     */
    suspend fun uploadListingFile(client: ApiClient, listingId: Int, bytes: ByteArray, filename: String, sortOrder: Int): ListingFileDTO {
        val raw = client.sendRaw(Endpoint(
            "/market/listing-files/",
            method = HttpMethod.POST,
            body = multipartBody(
                fields = mapOf("listing" to listingId.toString(), "sort_order" to sortOrder.toString()),
                fileField = "file", fileName = filename, fileMime = mimeType(filename), fileBytes = bytes,
            ),
        ))
        return try {
            appJson.decodeFromString<ListingFileDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * The response body is not read or decoded; this method only returns or propagates what
     * sendRaw throws.
     */
    suspend fun deleteListingFile(client: ApiClient, id: Int) {
        client.sendRaw(Endpoint("/market/listing-files/$id/", method = HttpMethod.DELETE))
    }

    /** Предпросмотр табличного файла */
    suspend fun filePreview(client: ApiClient, id: Int): SpreadsheetPreviewDTO {
        // The preview is addressed by the file's own id, not by the listing id.
        val raw = client.sendRaw(Endpoint("/market/listing-files/$id/preview/"))
        return try {
            appJson.decodeFromString<SpreadsheetPreviewDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Сообщения ──
    suspend fun orderMessages(client: ApiClient, order: Int): List<MarketMessageDTO> {
        // Asks for one page of up to 500 messages for the order and returns that page's results
        // list.
        val raw = client.sendRaw(Endpoint("/market/messages/",
            query = listOf("order" to order.toString(), "page_size" to "500")))
        val page = try {
            appJson.decodeFromString<MarketPaginated<MarketMessageDTO>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return page.results
    }

    suspend fun sendOrderMessage(client: ApiClient, order: Int, text: String): MarketMessageDTO {
        // In this JSON body "order" is a number, while the multipart overload below sends it as a
        // string field.
        val json = JSONObject().put("order", order).put("text", text)
        val raw = client.sendRaw(Endpoint(
            "/market/messages/", method = HttpMethod.POST, body = jsonBody(json)))
        return try {
            appJson.decodeFromString<MarketMessageDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * This overload carries a file as well as text. The file goes under "attachment", and its MIME
     * type is derived from the filename the same way as for listing files.
     */
    suspend fun sendOrderMessage(
        client: ApiClient, order: Int, text: String, bytes: ByteArray, filename: String,
    ): MarketMessageDTO {
        val raw = client.sendRaw(Endpoint(
            "/market/messages/",
            method = HttpMethod.POST,
            body = multipartBody(
                fields = mapOf("order" to order.toString(), "text" to text),
                fileField = "attachment",
                fileName = filename,
                fileMime = mimeType(filename),
                fileBytes = bytes,
            ),
        ))
        return try {
            appJson.decodeFromString<MarketMessageDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Posts only the order id; the response is ignored.
     */
    suspend fun markMessagesRead(client: ApiClient, order: Int) {
        val json = JSONObject().put("order", order)
        client.sendRaw(Endpoint("/market/messages/read/", method = HttpMethod.POST, body = jsonBody(json)))
    }

    suspend fun unreadMessages(client: ApiClient): UnreadMessagesDTO {
        val raw = client.sendRaw(Endpoint("/market/messages/unread/"))
        return try {
            appJson.decodeFromString<UnreadMessagesDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun messageThreads(client: ApiClient): List<MessageThreadDTO> {
        // This endpoint is decoded as a bare JSON array, not a MarketPaginated wrapper.
        val raw = client.sendRaw(Endpoint("/market/messages/threads/"))
        return try {
            appJson.decodeFromString<List<MessageThreadDTO>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Платежи (журнал) ──
    suspend fun payments(client: ApiClient, listing: Int? = null): List<KitPaymentDTO> {
        // page_size is always the first pair, and listing is appended only when given. For
        // example, payments(c, 7) sends [page_size 500, listing 7], and payments(c) sends only
        // page_size.
        val query = mutableListOf("page_size" to "500")
        listing?.let { query += "listing" to it.toString() }
        val raw = client.sendRaw(Endpoint("/market/payments/", query = query))
        val page = try {
            appJson.decodeFromString<MarketPaginated<KitPaymentDTO>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return page.results
    }

    suspend fun createPayment(client: ApiClient, payload: JSONObject): KitPaymentDTO {
        // The caller-built payload is sent unchanged, so its keys must match what the endpoint
        // accepts.
        val raw = client.sendRaw(Endpoint("/market/payments/", method = HttpMethod.POST, body = jsonBody(payload)))
        return try {
            appJson.decodeFromString<KitPaymentDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun deletePayment(client: ApiClient, id: Int) {
        client.sendRaw(Endpoint("/market/payments/$id/", method = HttpMethod.DELETE))
    }

    suspend fun pendingPayments(client: ApiClient): PendingPaymentsDTO {
        val raw = client.sendRaw(Endpoint("/market/payments/pending/"))
        return try {
            appJson.decodeFromString<PendingPaymentsDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Контрагенты: сквозная сверка и карточка ──
    suspend fun customerLedger(client: ApiClient, id: Int): CustomerLedgerDTO {
        // The ledger and the party card are two separate GETs on the same customer id; neither
        // calls the other.
        val raw = client.sendRaw(Endpoint("/market/customers/$id/ledger/"))
        return try {
            appJson.decodeFromString<CustomerLedgerDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun customerParty(client: ApiClient, id: Int): CustomerPartyDTO {
        val raw = client.sendRaw(Endpoint("/market/customers/$id/party/"))
        return try {
            appJson.decodeFromString<CustomerPartyDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Организация: юрданные и реквизиты контрагента ──
    suspend fun legalInfo(client: ApiClient): LegalInfoDTO {
        val raw = client.sendRaw(Endpoint("/market/legal/"))
        return try {
            appJson.decodeFromString<LegalInfoDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun saveLegalInfo(client: ApiClient, payload: JSONObject): LegalInfoDTO {
        // PATCH with the caller's payload, decoded back into the same LegalInfoDTO type that
        // legalInfo returns.
        val raw = client.sendRaw(Endpoint("/market/legal/", method = HttpMethod.PATCH, body = jsonBody(payload)))
        return try {
            appJson.decodeFromString<LegalInfoDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun counterpartyLegal(client: ApiClient, orderId: Int): LegalInfoDTO {
        // The counterparty's data is fetched by order id and decoded into the same DTO as the
        // organisation's own legal info.
        val raw = client.sendRaw(Endpoint("/market/orders/$orderId/legal/"))
        return try {
            appJson.decodeFromString<LegalInfoDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Уровни доступа: блоки ──
    suspend fun accessLevels(client: ApiClient): List<AccessLevelDTO> {
        // Fetches a single page of up to 200 access levels.
        val raw = client.sendRaw(Endpoint("/market/levels/",
            query = listOf("page_size" to "200")))
        val page = try {
            appJson.decodeFromString<MarketPaginated<AccessLevelDTO>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return page.results
    }

    suspend fun createAccessLevel(client: ApiClient, name: String): AccessLevelDTO {
        val raw = client.sendRaw(Endpoint("/market/levels/", method = HttpMethod.POST,
            body = jsonBody(JSONObject().put("name", name))))
        return try {
            appJson.decodeFromString<AccessLevelDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun updateAccessLevel(client: ApiClient, id: Int, payload: JSONObject): AccessLevelDTO {
        // PATCH body comes from the caller; memberIdsPayload builds one shape of it, with a
        // member_ids array.
        val raw = client.sendRaw(Endpoint("/market/levels/$id/", method = HttpMethod.PATCH, body = jsonBody(payload)))
        return try {
            appJson.decodeFromString<AccessLevelDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    suspend fun deleteAccessLevel(client: ApiClient, id: Int) {
        client.sendRaw(Endpoint("/market/levels/$id/", method = HttpMethod.DELETE))
    }

    suspend fun searchLevelCompanies(client: ApiClient, q: String): List<LevelCompanyDTO> {
        // A blank or whitespace-only q sends no query at all. Otherwise q is trimmed, so "  abc "
        // is sent as q=abc.
        val query = if (q.isBlank()) emptyList() else listOf("q" to q.trim())
        val raw = client.sendRaw(Endpoint("/market/levels/companies/", query = query))
        // This endpoint is decoded through LevelCompaniesWrapper rather than MarketPaginated.
        val wrapper = try {
            appJson.decodeFromString<LevelCompaniesWrapper>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return wrapper.results
    }

    /** Тело с member_ids блока в виде JSONArray */
    fun memberIdsPayload(ids: List<Int>): JSONObject =
        JSONObject().put("member_ids", JSONArray().apply { ids.forEach { put(it) } })

    suspend fun reorderMedia(client: ApiClient, ids: List<Int>) {
        // The ids are put into the JSON array in list order. An empty list sends an empty "ids"
        // array.
        val json = JSONObject().put("ids", JSONArray().apply { ids.forEach { put(it) } })
        client.sendRaw(Endpoint(
            "/market/listing-photos/reorder/", method = HttpMethod.POST, body = jsonBody(json)))
    }

    // ── Каталог: фасеты витрины ──
    suspend fun showcaseFacets(client: ApiClient): FacetsDTO {
        val raw = client.sendRaw(Endpoint("/market/showcase/facets/"))
        return try {
            appJson.decodeFromString<FacetsDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Сводка продаж ──
    suspend fun salesSummary(client: ApiClient, search: String? = null, soldFrom: String? = null): SalesSummaryDTO {
        // search is trimmed and dropped if nothing remains, while soldFrom is passed unmodified
        // whenever it is non-null. For example, search " x " with soldFrom null sends only [search
        // x].
        val query = mutableListOf<Pair<String, String>>()
        search?.trim()?.takeIf { it.isNotEmpty() }?.let { query += "search" to it }
        soldFrom?.let { query += "sold_from" to it }
        val raw = client.sendRaw(Endpoint("/market/sales/summary/", query = query))
        return try {
            appJson.decodeFromString<SalesSummaryDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Аккаунт ──
    suspend fun changePassword(client: ApiClient, current: String, newPassword: String) {
        client.sendRaw(Endpoint(
            "/auth/change-password/", method = HttpMethod.POST,
            body = jsonBody(JSONObject()
                .put("current_password", current)
                .put("new_password", newPassword))))
    }

    suspend fun updateMe(client: ApiClient, fullName: String) {
        // The PATCH carries only full_name; no other profile field is sent.
        client.sendRaw(Endpoint(
            "/auth/me/", method = HttpMethod.PATCH,
            body = jsonBody(JSONObject().put("full_name", fullName))))
    }

    // phone-change: пустое тело или неразборчивый ответ → null
    suspend fun phoneChangeRequest(client: ApiClient): PhoneChangeDTO? {
        // GET of the pending phone change; a blank body means there is nothing to show and yields
        // null.
        val body = client.sendRaw(Endpoint("/auth/phone-change/"))
        if (body.isBlank()) return null
        // Unlike the other methods, a decoding failure here becomes null instead of
        // ApiError.Decoding. Exceptions thrown by sendRaw on the line above are not caught.
        return runCatching { appJson.decodeFromString<PhoneChangeDTO>(body) }.getOrNull()
    }

    suspend fun submitPhoneChange(client: ApiClient, newPhone: String, password: String) {
        // The new phone and the password travel together in one JSON body; the response is
        // ignored.
        client.sendRaw(Endpoint(
            "/auth/phone-change/", method = HttpMethod.POST,
            body = jsonBody(JSONObject()
                .put("new_phone", newPhone)
                .put("password", password))))
    }

    suspend fun cancelPhoneChange(client: ApiClient) {
        client.sendRaw(Endpoint("/auth/phone-change/", method = HttpMethod.DELETE))
    }

    suspend fun deleteMarketAccount(client: ApiClient, password: String) {
        // DELETE that carries a JSON body with the password.
        client.sendRaw(Endpoint(
            "/market/account/", method = HttpMethod.DELETE,
            body = jsonBody(JSONObject().put("password", password))))
    }

    /** Загрузка аватара [jpegBytes] multipart-запросом (PATCH профиля). */
    suspend fun uploadAvatar(client: ApiClient, jpegBytes: ByteArray): MarketProfileDTO {
        // There are no text fields, and the file name and MIME type are fixed, so the bytes must
        // already be JPEG. The response is decoded as the updated MarketProfileDTO.
        val raw = client.sendRaw(Endpoint(
            "/market/profile/",
            method = HttpMethod.PATCH,
            body = multipartBody(
                fields = emptyMap(),
                fileField = "avatar",
                fileName = "avatar.jpg",
                fileMime = "image/jpeg",
                fileBytes = jpegBytes,
            ),
        ))
        return try {
            appJson.decodeFromString<MarketProfileDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Демо ──
    suspend fun startDemo(client: ApiClient): DemoStartDTO {
        // POST with no body; the response is decoded into DemoStartDTO.
        val raw = client.sendRaw(Endpoint("/market/demo/start/", method = HttpMethod.POST))
        return try {
            appJson.decodeFromString<DemoStartDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    // ── Обратная связь ──
    suspend fun sendFeedback(client: ApiClient, name: String, phone: String, email: String, comment: String) {
        // The request is sent without authorization, and a 401 is not retried. The "website" key
        // is always sent as an empty string.
        client.sendRaw(Endpoint(
            "/feedback/", method = HttpMethod.POST,
            body = jsonBody(JSONObject()
                .put("name", name).put("phone", phone).put("email", email).put("comment", comment)
                .put("website", "")),
            requiresAuth = false, retryAfterUnauthorized = false))
    }

    // ── Общее ──
    val supplyLocations = listOf(
        "japan" to "В Японии", "korea" to "В Корее", "transit" to "В пути", "moscow" to "В Москве")

    /**
     * Returns the label of the first pair whose code matches, or the code itself when none does.
     * For example, "moscow" yields its label and "usa" is returned as "usa".
     */
    fun supplyLocationLabel(code: String) = supplyLocations.firstOrNull { it.first == code }?.second ?: code

    /**
     * The extension is the text after the last dot, lowercased. "photo.JPG" maps to image/jpeg,
     * "a.tar.gz" to octet-stream via "gz", and a name with no dot gives "" and falls to
     * application/octet-stream.
     */
    fun mimeType(filename: String): String = when (filename.substringAfterLast('.', "").lowercase()) {
        "pdf" -> "application/pdf"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "txt" -> "text/plain"
        "csv" -> "text/csv"
        "xls" -> "application/vnd.ms-excel"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "doc" -> "application/msword"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "zip" -> "application/zip"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "heic" -> "image/heic"
        "mp4" -> "video/mp4"
        "mov" -> "video/quicktime"
        else -> "application/octet-stream"
    }

    // Полная дата (10 символов) сокращается до дня и месяца, к ней добавляется время
    fun dateTime(raw: String?): String {
        // Only strings of at least 16 characters get a time appended; null and shorter input go
        // straight to MarketLabels.date.
        if (raw != null && raw.length >= 16) {
            val date = MarketLabels.date(raw)
            // Takes the characters at positions 11 to 15, which in a "YYYY-MM-DDTHH:MM…" string
            // are "HH:MM".
            val time = raw.drop(11).take(5)
            // A 10-character date is cut to its first five characters before the time is added;
            // for a "DD.MM.YYYY" result that gives "DD.MM HH:MM". Any other length is returned
            // without a time.
            return if (date.length == 10) date.take(5) + " " + time else date
        }
        return MarketLabels.date(raw)
    }
}
