/*
 * Wraps the deal REST endpoints as suspend calls on a stateless object. Each method builds an
 * Endpoint from a path, optional query pairs and an org.json body, sends it through the caller's
 * ApiClient.sendRaw, and decodes the raw text with appJson into a DTO. Only that decode step is
 * wrapped, turning any parsing exception into ApiError.Decoding; errors thrown by sendRaw reach
 * the caller unchanged, except in releaseHold. Most writes answer with the updated DealDTO, so a
 * screen can replace its copy of the deal with the return value, while the pickers unwrap the
 * results of a single OptionsPage. The hold pair works together with holderName: hold takes the
 * hold, holderName reads who has it from a 409 refusal, and releaseHold drops it without ever
 * throwing.
 */
package ru.weltalio.app.features.deals

import kotlinx.serialization.decodeFromString
import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody
import ru.weltalio.app.features.receipts.OptionsPage

/**
 * Deal endpoints: fetching, editing and state actions of a deal,
 * plus the pickers the deal screen needs.
 *
 * Every call sends the raw request and decodes the JSON answer;
 * a body that cannot be decoded surfaces as [ApiError.Decoding].
 */
object DealDetailApi {
    /** Reasons offered when a deal is marked ready without full payment (code to label). */
    val skipReasons: List<Pair<String, String>> = listOf(
        "cash_offline" to "Наличные вне системы",
        "barter" to "Бартер / без денежного обмена",
        "internal" to "Внутрифирменное движение",
        "other" to "Другое",
    )

    /**
     * Fetches one deal by id; patch also falls back to this when it has no fields to send.
     */
    suspend fun detail(client: ApiClient, id: Int): DealDTO {
        val raw = client.sendRaw(Endpoint("/documents/deals/$id/"))
        // The try covers only decoding; a failure inside sendRaw happens before it and is not
        // converted.
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Posts product ids to the quick_reserve collection action rather than to a deal id, and
     * returns the deal the server answers with.
     */
    suspend fun quickReserve(
        client: ApiClient,
        productIds: List<Int>,
        customer: Int? = null,
    ): DealDTO {
        // Ids go into the array one by one in list order; an empty list still sends product_ids as
        // an empty array. The customer key is added only when it is non-null, so productIds [5, 9]
        // with customer 3 gives product_ids [5,9] and customer 3, and without a customer the body
        // holds product_ids alone.
        val json = JSONObject()
            .put("product_ids", JSONArray().also { a ->
                productIds.forEach { a.put(it) }
            })
            .apply {
                if (customer != null) put("customer", customer)
            }
        val raw = client.sendRaw(
            Endpoint(
                path = "/documents/deals/quick_reserve/",
                method = HttpMethod.POST,
                body = jsonBody(json),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Creates a deal; an empty [deliveryComment] and a null [dealSource] are left out of the body. */
    suspend fun create(
        client: ApiClient,
        customer: Int,
        warehouse: Int,
        productIds: List<Int>,
        deliveryAddress: String,
        deliveryComment: String = "",
        dealSource: Int? = null,
    ): DealDTO {
        val json = JSONObject()
            .put("customer", customer)
            .put("warehouse", warehouse)
            .put("product_ids", JSONArray().also { a -> productIds.forEach { a.put(it) } })
            .put("delivery_address", deliveryAddress)
        // Only emptiness is checked, so a comment made of spaces is still sent, unlike the blank
        // check refundPayment applies to amount.
        if (deliveryComment.isNotEmpty()) json.put("delivery_comment", deliveryComment)
        if (dealSource != null) json.put("deal_source", dealSource)
        val raw = client.sendRaw(
            Endpoint(
                path = "/documents/deals/",
                method = HttpMethod.POST,
                body = jsonBody(json),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Adds product lines to an existing deal. */
    suspend fun addLines(
        client: ApiClient,
        id: Int,
        productIds: List<Int>,
    ): DealDTO {
        // An empty productIds list still posts, with product_ids as an empty array.
        val raw = client.sendRaw(
            Endpoint(
                path = "/documents/deals/$id/add_lines/",
                method = HttpMethod.POST,
                body = jsonBody(
                    JSONObject().put(
                        "product_ids",
                        JSONArray().also { a -> productIds.forEach { a.put(it) } },
                    ),
                ),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Active payment sources for the pay/refund source picker. */
    suspend fun paymentSources(client: ApiClient): List<PaymentSourceOption> {
        // Reads only the first page: with page_size 100, active sources beyond the hundredth are
        // not requested.
        val raw = client.sendRaw(
            Endpoint(
                path = "/payments/sources/",
                query = listOf(
                    "is_active" to "true",
                    "page_size" to "100",
                ),
            ),
        )
        val page = try {
            appJson.decodeFromString<OptionsPage<PaymentSourceOption>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return page.results
    }

    /** Active deal sources for the deal source picker. */
    suspend fun dealSources(client: ApiClient): List<DealSourceOption> {
        // Same single-page read as paymentSources, capped at 100 active deal sources.
        val raw = client.sendRaw(
            Endpoint(
                path = "/payments/deal-sources/",
                query = listOf(
                    "is_active" to "true",
                    "page_size" to "100",
                ),
            ),
        )
        val page = try {
            appJson.decodeFromString<OptionsPage<DealSourceOption>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return page.results
    }

    /**
     * Amount travels as a JSON string, so the caller's decimal text is not converted to a number
     * here; source, amount and comment are always sent, even when comment is empty.
     */
    suspend fun registerPayment(
        client: ApiClient,
        id: Int,
        source: Int,
        amount: String,
        comment: String,
    ): DealDTO {
        val raw = client.sendRaw(
            Endpoint(
                path = "/documents/deals/$id/register_payment/",
                method = HttpMethod.POST,
                body = jsonBody(
                    JSONObject()
                        .put("source", source)
                        .put("amount", amount)
                        .put("comment", comment),
                ),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Refunds a deal payment. A null [source] and a null or blank
     * [amount] are left out of the body.
     */
    suspend fun refundPayment(
        client: ApiClient,
        id: Int,
        source: Int?,
        amount: String?,
    ): DealDTO {
        // With source null and amount " " the body is an empty object; with source 2 and amount
        // "50" both keys are present.
        val json = JSONObject().apply {
            if (source != null) put("source", source)
            amount?.takeIf { it.isNotBlank() }?.let { put("amount", it) }
        }
        val raw = client.sendRaw(
            Endpoint(
                path = "/documents/deals/$id/refund_payment/",
                method = HttpMethod.POST,
                body = jsonBody(json),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Pays the deal from the customer's own balance. */
    suspend fun payFromBalance(
        client: ApiClient,
        id: Int,
        amount: String,
    ): DealDTO {
        // The amount is sent as given; no emptiness check is made, unlike refundPayment.
        val raw = client.sendRaw(
            Endpoint(
                path = "/documents/deals/$id/pay_from_balance/",
                method = HttpMethod.POST,
                body = jsonBody(JSONObject().put("amount", amount)),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Removes a line by its line id and returns the deal as it stands afterwards.
     */
    suspend fun removeLine(
        client: ApiClient,
        id: Int,
        lineId: Int,
    ): DealDTO {
        val raw = client.sendRaw(
            Endpoint(
                path = "/documents/deals/$id/remove_line/",
                method = HttpMethod.POST,
                body = jsonBody(JSONObject().put("line_id", lineId)),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** POSTs a body-less state action to `/documents/deals/{id}/{action}/`. */
    internal suspend fun action(client: ApiClient, id: Int, action: String): DealDTO {
        // The action name becomes the last path segment exactly as passed, and no body is sent;
        // the five wrappers below each pass one fixed name.
        val raw = client.sendRaw(
            Endpoint("/documents/deals/$id/$action/", method = HttpMethod.POST),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Each of these five state transitions returns the DealDTO the server sends back after the
     * move.
     */
    suspend fun takeToWork(client: ApiClient, id: Int) =
        action(client, id, "take_to_work")

    suspend fun markAwaitingPayment(client: ApiClient, id: Int) =
        action(client, id, "mark_awaiting_payment")

    suspend fun deliver(client: ApiClient, id: Int) =
        action(client, id, "deliver")

    suspend fun revertState(client: ApiClient, id: Int) =
        action(client, id, "revert_state")

    suspend fun cancel(client: ApiClient, id: Int) =
        action(client, id, "cancel")

    /**
     * Marks the deal ready to deliver. A payment skip reason (see
     * [skipReasons]) and note are sent only when given.
     */
    suspend fun markReady(
        client: ApiClient,
        id: Int,
        skipReason: String?,
        skipNote: String? = null,
    ): DealDTO {
        // Unlike reserve, a null reason or note is left out rather than sent as null, so with both
        // null the body is an empty object.
        val body = JSONObject().apply {
            if (skipReason != null) put("payment_skip_reason", skipReason)
            if (skipNote != null) put("payment_skip_note", skipNote)
        }
        val raw = client.sendRaw(
            Endpoint("/documents/deals/$id/mark_ready/", method = HttpMethod.POST, body = jsonBody(body)),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Reserves the deal's products; null [days] is sent as JSON null. */
    suspend fun reserve(
        client: ApiClient,
        id: Int,
        days: Int?,
    ): DealDTO {
        // The days key is always present: 7 sends days 7 and null sends days as JSON null, because
        // put would otherwise remove the key.
        val raw = client.sendRaw(
            Endpoint(
                path = "/documents/deals/$id/reserve/",
                method = HttpMethod.POST,
                body = jsonBody(JSONObject().put("days", days ?: JSONObject.NULL)),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Goes through patch, so even an empty comment is sent and the updated deal is returned.
     */
    suspend fun setComment(client: ApiClient, id: Int, comment: String): DealDTO =
        patch(client, id, mapOf("comment" to comment))

    /**
     * PATCHes the given fields; null values are sent as JSON null.
     * With no fields the deal is just fetched again.
     */
    suspend fun patch(client: ApiClient, id: Int, fields: Map<String, Any?>): DealDTO {
        // With an empty map no PATCH is sent at all, yet the caller still receives a DealDTO, read
        // by detail.
        if (fields.isEmpty()) return detail(client, id)
        // Each null is mapped to JSONObject.NULL because org.json's put with a plain null removes
        // the key instead of clearing the field; for a map with comment null the body carries
        // comment null.
        val body = JSONObject().also { json ->
            fields.forEach { (k, v) -> json.put(k, v ?: JSONObject.NULL) }
        }
        val raw = client.sendRaw(
            Endpoint(
                "/documents/deals/$id/",
                method = HttpMethod.PATCH,
                body = jsonBody(body),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Edits one line's sale price and/or name; null values are left
     * out of the body.
     */
    suspend fun setLine(
        client: ApiClient,
        id: Int,
        lineId: Int,
        unitPrice: String? = null,
        name: String? = null,
    ): DealDTO {
        // line_id is always sent; with neither price nor name the body holds only line_id.
        val body = JSONObject().put("line_id", lineId)
        if (unitPrice != null) body.put("unit_price", unitPrice)
        if (name != null) body.put("name", name)
        val raw = client.sendRaw(
            Endpoint(
                "/documents/deals/$id/set_line/",
                method = HttpMethod.POST,
                body = jsonBody(body),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Sells a new product on an existing deal at the given price. */
    suspend fun newProduct(
        client: ApiClient,
        id: Int,
        name: String,
        price: String,
    ): DealDTO {
        // Name and price are both sent as strings; the returned deal includes whatever the server
        // made of the new product.
        val raw = client.sendRaw(
            Endpoint(
                "/documents/deals/$id/new_product/",
                method = HttpMethod.POST,
                body = jsonBody(JSONObject().put("name", name).put("price", price)),
            ),
        )
        return try {
            appJson.decodeFromString<DealDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Requests a transfer of the given product for the deal. */
    suspend fun requestTransfer(
        client: ApiClient,
        id: Int,
        productId: Int,
    ): TransferRequestDTO {
        // Returns a TransferRequestDTO rather than the deal, so the deal's own state has to be
        // read again through detail if needed.
        val raw = client.sendRaw(
            Endpoint(
                "/documents/deals/$id/request_transfer/",
                method = HttpMethod.POST,
                body = jsonBody(JSONObject().put("product_id", productId)),
            ),
        )
        return try {
            appJson.decodeFromString<TransferRequestDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Takes the hold on the deal; a conflict comes back as an HTTP 409 error. */
    suspend fun hold(client: ApiClient, id: Int): HoldDTO {
        // The same path with DELETE is used by releaseHold; a refusal here is read with
        // holderName.
        val raw = client.sendRaw(
            Endpoint("/documents/deals/$id/hold/", method = HttpMethod.POST),
        )
        return try {
            appJson.decodeFromString<HoldDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Best-effort release of the hold; any failure is swallowed. */
    suspend fun releaseHold(client: ApiClient, id: Int) {
        // runCatching absorbs both a sendRaw failure and the Decoding error thrown below, so the
        // call returns normally whether or not the release worked, and the decoded HoldDTO is
        // discarded.
        runCatching {
            val raw = client.sendRaw(
                Endpoint("/documents/deals/$id/hold/", method = HttpMethod.DELETE),
            )
            try {
                appJson.decodeFromString<HoldDTO>(raw)
            } catch (e: Exception) {
                throw ApiError.Decoding(e)
            }
        }
    }

    /**
     * Name of whoever holds the deal — from a 409's `held_by` (preferred),
     * the server message, or a generic fallback. Null when [error] is
     * not an HTTP 409.
     */
    fun holderName(error: Throwable): String? {
        // Only an ApiError.Http with status 409 yields a name; any other throwable or status gives
        // null.
        val http = error as? ApiError.Http ?: return null
        if (http.status != 409) return null
        // Malformed JSON fails inside runCatching and a missing held_by yields an empty string;
        // both become null so the next source is tried, while a body whose held_by is non-empty
        // returns that text.
        val fromBody = http.body?.let {
            runCatching { JSONObject(it).optString("held_by") }
                .getOrNull()?.takeIf(String::isNotEmpty)
        }
        // Order of preference is body held_by, then a non-empty server message, then the fixed
        // generic label, so a 409 always produces a non-null name.
        return fromBody
            ?: http.serverMessage?.takeIf(String::isNotEmpty)
            ?: "другой сотрудник"
    }

    /** Customers picker; a blank [search] is not sent. */
    suspend fun customers(client: ApiClient, search: String): List<CustomerOption> {
        // The search is trimmed before the blank check, so "  ab " sends page_size 30 and search
        // ab, while "   " sends page_size 30 alone.
        val params = mutableListOf("page_size" to "30")
        search.trim().takeIf(String::isNotEmpty)?.let { params += "search" to it }
        val raw = client.sendRaw(Endpoint("/customers/", query = params))
        val page = try {
            appJson.decodeFromString<OptionsPage<CustomerOption>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return page.results
    }

    /** Creates a private customer with name and phone. */
    suspend fun createCustomer(
        client: ApiClient,
        fullName: String,
        phone: String,
    ): CustomerOption {
        // customer_type is fixed to private; the response is decoded straight into the picker's
        // CustomerOption.
        val raw = client.sendRaw(
            Endpoint(
                path = "/customers/",
                method = HttpMethod.POST,
                body = jsonBody(
                    JSONObject()
                        .put("customer_type", "private")
                        .put("full_name", fullName)
                        .put("phone", phone),
                ),
            ),
        )
        return try {
            appJson.decodeFromString<CustomerOption>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Active org memberships for the assignee picker (first page of up to 200). */
    suspend fun staff(client: ApiClient): List<StaffOption> {
        // Reads only the first page, so active memberships beyond the two hundredth are not
        // requested.
        val raw = client.sendRaw(
            Endpoint(
                path = "/tenancy/memberships/",
                query = listOf(
                    "is_active" to "true",
                    "page_size" to "200",
                ),
            ),
        )
        val page = try {
            appJson.decodeFromString<OptionsPage<StaffOption>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        return page.results
    }

    /** Lines can be edited in every state except ready, delivered and cancelled. */
    fun linesEditable(state: String): Boolean =
        state !in listOf("ready_to_deliver", "delivered", "cancelled")
}
