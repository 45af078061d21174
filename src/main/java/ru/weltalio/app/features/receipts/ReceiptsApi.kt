/*
 * Wraps the receipts, products, donors, warehouses and catalog endpoints as suspend calls over
 * ApiClient.sendRaw. Each method builds an Endpoint from query pairs or a JSON body, takes the raw
 * response text and turns it into a result, either through appJson with a generated serializer or
 * by hand with org.json. Serializer failures are rethrown as ApiError.Decoding. Hand-parsed calls
 * either let org.json exceptions escape or fall back to defaults. createQuick relies on warehouses
 * and create, and the picker methods supply the ids used by create and createDonor.
 */
package ru.weltalio.app.features.receipts

import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody

/** Приходные документы. */
object ReceiptsApi {

    suspend fun list(
        client: ApiClient,
        page: Int = 1,
        pageSize: Int = 30,
        status: String? = null,
        search: String? = null,
    ): PaginatedReceipts {
        // Page and size are always sent. Status is dropped when null or empty, and search when
        // null or blank. Search is trimmed, so a search of "  abc " becomes search=abc.
        val q = buildList<Pair<String, String>> {
            add("page" to page.toString())
            add("page_size" to pageSize.toString())
            if (!status.isNullOrEmpty()) add("status" to status)
            if (!search.isNullOrBlank()) add("search" to search.trim())
        }
        val raw = client.sendRaw(Endpoint("/documents/receipts/", query = q))
        // Any exception from decoding, including a body that does not match PaginatedReceipts, is
        // wrapped in ApiError.Decoding, so callers handle one error type for bad payloads.
        return try {
            appJson.serializersModule
            appJson.decodeFromString(PaginatedReceipts.serializer(), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    suspend fun groupCounts(client: ApiClient, search: String? = null): ReceiptGroupCounts {
        // Only the search filter is forwarded; with a blank search the query list stays empty.
        val q = buildList<Pair<String, String>> {
            if (!search.isNullOrBlank()) add("search" to search.trim())
        }
        val raw = client.sendRaw(Endpoint("/documents/receipts/group-counts/", query = q))
        return try {
            appJson.serializersModule
            appJson.decodeFromString(ReceiptGroupCounts.serializer(), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    suspend fun detail(client: ApiClient, id: Int): ReceiptDetail {
        // The id goes straight into the path, so id 42 gives /documents/receipts/42/.
        val raw = client.sendRaw(Endpoint("/documents/receipts/$id/"))
        return try {
            appJson.serializersModule
            appJson.decodeFromString(ReceiptDetail.serializer(), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Создать приход. Поля supply и donor передаются, только если заданы. */
    suspend fun create(
        client: ApiClient,
        docNumber: String,
        warehouse: Int,
        supply: Int?,
        goodsCategory: String?,
        donor: Int?,
        comment: String?,
    ): ReceiptDetail {
        // With Android's org.json, putting a null value removes the key, so a null goods_category
        // or comment is left out of the body, just like a null supply or donor.
        val json = JSONObject().apply {
            put("doc_number", docNumber)
            put("warehouse", warehouse)
            put("goods_category", goodsCategory)
            put("comment", comment)
            if (supply != null) put("supply", supply)
            if (donor != null) put("donor", donor)
        }
        val raw = client.sendRaw(Endpoint("/documents/receipts/", HttpMethod.POST, body = jsonBody(json)))
        return try {
            appJson.serializersModule
            appJson.decodeFromString(ReceiptDetail.serializer(), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Быстрое добавление товара: приход б/у на первый активный склад компании. */
    suspend fun createQuick(client: ApiClient): ReceiptDetail {
        // warehouses already drops inactive ones, so this takes the first active warehouse in
        // response order; when there is none, error throws IllegalStateException with the message
        // shown.
        val warehouse = warehouses(client).firstOrNull()
            ?: error("Не нашёл ни одного склада — создайте склад в настройках компании")
        // The arguments are positional: an empty document number, no supply, category "used", no
        // donor and a fixed comment.
        return create(client, "", warehouse.id, null, "used", null, "Быстрое добавление товара")
    }

    /** Провести приход; forceDup передаёт флаг force_dup. */
    suspend fun postDoc(client: ApiClient, id: Int, forceDup: Boolean = false): ReceiptDetail {
        // Without forceDup the POST carries no body at all, rather than force_dup=false.
        val body = if (forceDup) jsonBody(JSONObject().put("force_dup", true)) else null
        val raw = client.sendRaw(Endpoint("/documents/receipts/$id/post_doc/", HttpMethod.POST, body = body))
        return try {
            appJson.serializersModule
            appJson.decodeFromString(ReceiptDetail.serializer(), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Отменить проведение прихода. */
    suspend fun unpostDoc(client: ApiClient, id: Int): ReceiptDetail {
        // Sent as a POST with no body, and the response is decoded as a ReceiptDetail.
        val raw = client.sendRaw(Endpoint("/documents/receipts/$id/unpost_doc/", HttpMethod.POST))
        return try {
            appJson.serializersModule
            appJson.decodeFromString(ReceiptDetail.serializer(), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Создание товара вместе с приходом. payload — JSONObject со всеми полями.
     *  Неразборчивый ответ передаётся в CreatedProduct.from как null. */
    suspend fun createProduct(client: ApiClient, payload: JSONObject): CreatedProduct {
        val raw = client.sendRaw(
            Endpoint("/products/with_receipt/", HttpMethod.POST, body = jsonBody(payload))
        )
        // A response that is not a JSON object is not an error here: the parse exception is
        // swallowed and from receives null.
        return CreatedProduct.from(runCatching { JSONObject(raw) }.getOrNull())
    }

    /** Включён ли в компании режим четырёх цен. Читаем настройки компании;
     *  при сбое или отсутствии ключа — false. */
    suspend fun fourPricesEnabled(client: ApiClient): Boolean = runCatching {
        // Any failure inside runCatching, whether from the request or from JSON parsing, yields
        // false, as does a missing key.
        val raw = client.sendRaw(Endpoint("/tenancy/company-settings/"))
        JSONObject(raw).optBoolean("product_four_prices", false)
    }.getOrDefault(false)

    /** Подсказки имени товара по запросу q. Ответ — JSON-массив или объект с results;
     *  пустые имена отбрасываются, повторы убираются. */
    suspend fun nameSuggestions(client: ApiClient, q: String): List<String> {
        // Both the query and the response are trimmed, so leading whitespace does not hide the
        // opening bracket checked below.
        val raw = client.sendRaw(Endpoint("/products/name-suggestions/", query = listOf("q" to q.trim()))).trim()
        // A top-level array is used as is. Otherwise the body must be an object, and a missing
        // results array gives an empty list. A non-object body throws JSONException, not
        // ApiError.Decoding.
        val arr: JSONArray = if (raw.startsWith("[")) JSONArray(raw)
        else JSONObject(raw).optJSONArray("results") ?: JSONArray()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name").trim()
            if (name.isNotEmpty()) out += name
        }
        // distinct keeps the first occurrence and compares exactly: names " Lamp", "Lamp" and ""
        // give ["Lamp"], but "lamp" would stay as a separate entry.
        return out.distinct()
    }

    /** Производитель по бренду авто. Пусто — не найден. */
    suspend fun producerByBrand(client: ApiClient, brandId: Int): String {
        val raw = client.sendRaw(
            Endpoint("/products/producer-by-brand/", query = listOf("brand" to brandId.toString()))
        )
        // optString returns an empty string for a missing key, and after trimming that empty
        // string is the "not found" result.
        return JSONObject(raw).optString("producer").trim()
    }

    /** Поля донора `GET /donors/<id>/`. */
    suspend fun stationDonor(client: ApiClient, id: Int): StationDonor {
        val raw = client.sendRaw(Endpoint("/donors/$id/"))
        // The requested id is passed to StationDonor.from together with the parsed object.
        return StationDonor.from(id, JSONObject(raw))
    }

    /** Сырой JSON товара целиком. */
    suspend fun productRaw(client: ApiClient, id: Int): JSONObject {
        val raw = client.sendRaw(Endpoint("/products/$id/"))
        // The body is only parsed into a JSONObject; a non-object body throws JSONException.
        return JSONObject(raw)
    }

    /** Справочник складов компании; склады с isActive == false отбрасываются. */
    suspend fun warehouses(client: ApiClient): List<WarehouseOption> {
        // Only one page of up to 200 warehouses is requested; further pages are not fetched.
        val raw = client.sendRaw(Endpoint("/warehouses/", query = listOf("page_size" to "200")))
        val page = try {
            appJson.serializersModule
            appJson.decodeFromString(OptionsPage.serializer(WarehouseOption.serializer()), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
        // A null isActive counts as active; only an explicit false is filtered out.
        return page.results.filter { it.isActive != false }
    }

    /** Поставщики. */
    suspend fun supplies(client: ApiClient, search: String? = null): List<SupplyOption> {
        // Up to 50 supplies per call; a blank search is omitted and a non-blank one is trimmed.
        val q = buildList<Pair<String, String>> {
            add("page_size" to "50")
            if (!search.isNullOrBlank()) add("search" to search.trim())
        }
        val raw = client.sendRaw(Endpoint("/donors/supplies/", query = q))
        val page = try {
            appJson.serializersModule
            appJson.decodeFromString(OptionsPage.serializer(SupplyOption.serializer()), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
        return page.results
    }

    /** Быстрое создание поставщика. */
    suspend fun createSupply(client: ApiClient, name: String, supplierName: String): SupplyOption {
        // Both names are sent as given, without trimming.
        val raw = client.sendRaw(
            Endpoint(
                "/donors/supplies/",
                HttpMethod.POST,
                body = jsonBody(JSONObject().put("name", name).put("supplier_name", supplierName)),
            )
        )
        return try {
            appJson.serializersModule
            appJson.decodeFromString(SupplyOption.serializer(), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Доноры (авто). */
    suspend fun donorOptions(client: ApiClient, search: String? = null): List<DonorOption> {
        // Same query shape as supplies, but with a page size of 30.
        val q = buildList<Pair<String, String>> {
            add("page_size" to "30")
            if (!search.isNullOrBlank()) add("search" to search.trim())
        }
        val raw = client.sendRaw(Endpoint("/donors/", query = q))
        val page = try {
            appJson.serializersModule
            appJson.decodeFromString(OptionsPage.serializer(DonorOption.serializer()), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
        return page.results
    }

    /** Быстрое создание донора. Необязательные поля передаются, только если заданы. */
    suspend fun createDonor(
        client: ApiClient,
        supply: Int,
        brand: Int,
        model: Int,
        year: Int? = null,
        cost: String? = null,
        vin: String? = null,
        note: String? = null,
    ): DonorOption {
        // supply, brand and model are always sent. Each optional field is added only when
        // non-null, and cost goes as a string, so an empty string is still sent.
        val json = JSONObject().apply {
            put("supply", supply)
            put("brand", brand)
            put("model", model)
            if (year != null) put("year", year)
            if (cost != null) put("cost", cost)
            if (vin != null) put("vin", vin)
            if (note != null) put("note", note)
        }
        val raw = client.sendRaw(Endpoint("/donors/", HttpMethod.POST, body = jsonBody(json)))
        return try {
            appJson.serializersModule
            appJson.decodeFromString(DonorOption.serializer(), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** Автокомплит бренда (page_size=30). */
    suspend fun carBrands(client: ApiClient, search: String): List<CatalogOption> {
        val q = buildList<Pair<String, String>> {
            add("page_size" to "30")
            // For this non-null string this matches the isNullOrBlank checks elsewhere: search is
            // omitted when blank.
            if (search.trim().isNotEmpty()) add("search" to search.trim())
        }
        val raw = client.sendRaw(Endpoint("/catalog/car-brands/", query = q))
        val page = try {
            appJson.serializersModule
            appJson.decodeFromString(OptionsPage.serializer(CatalogOption.serializer()), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
        return page.results
    }

    /** Автокомплит модели выбранного бренда. */
    suspend fun carModels(client: ApiClient, brand: Int, search: String): List<CatalogOption> {
        val q = buildList<Pair<String, String>> {
            add("page_size" to "30")
            // The brand filter is always sent, even when search is empty.
            add("brand" to brand.toString())
            if (search.trim().isNotEmpty()) add("search" to search.trim())
        }
        val raw = client.sendRaw(Endpoint("/catalog/car-models/", query = q))
        val page = try {
            appJson.serializersModule
            appJson.decodeFromString(OptionsPage.serializer(CatalogOption.serializer()), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
        return page.results
    }
}
