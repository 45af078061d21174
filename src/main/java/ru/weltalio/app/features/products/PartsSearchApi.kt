/*
 * Builds query-parameter lists for the product search and catalog lookup endpoints, sends each
 * through ApiClient.sendRaw, and decodes the raw body with appJson. Any exception thrown while
 * decoding is rethrown as ApiError.Decoding, while errors from sendRaw itself pass through
 * unchanged. byParams and byApplicability decode a PaginatedProducts page, columnValues decodes a
 * plain string list, and the five catalog lookups share the private options helper. The object
 * holds no mutable state, so calls are independent and can run in any order.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson

/**
 * Поиск запчастей: `/products/` и справочники `/catalog/…`.
 * Ответы разбираются через `appJson`; ошибка разбора — `ApiError.Decoding`.
 */
object PartsSearchApi {

    /** Поля поиска: ключ, подпись и флаг. */
    val FIELDS = listOf(
        Triple("name",          "Запчасть",              true),
        Triple("brand",         "Марка",                 true),
        Triple("model",         "Модель",                true),
        Triple("body",          "Модель кузова",         true),
        Triple("engine",        "Модель двигателя",      true),
        Triple("year",          "Год выпуска",           false),
        Triple("donor_number",  "Номер донора",          false),
        Triple("any_number",    "Номер производителя и кросс-номера", false),
        Triple("producer",      "Производитель",         false),
        Triple("marking",       "Маркировка",            false),
        Triple("description",   "Комментарий",           false),
    )

    /** `/products/` с фильтрами `cf.<key>` по непустым значениям. */
    suspend fun byParams(
        client: ApiClient,
        filters: Map<String, String>,
        page: Int = 1,
        pageSize: Int = 50,
    ): PaginatedProducts {
        // Paging always comes first; filters are appended in map iteration order.
        val params = mutableListOf("page" to page.toString(), "page_size" to pageSize.toString())
        // Only values are trimmed, keys go out as given; for {"brand" to " BMW ", "year" to " "}
        // the request gets cf.brand=BMW and no year parameter.
        for ((k, v) in filters) {
            val t = v.trim()
            if (t.isNotEmpty()) params += "cf.$k" to t
        }
        val raw = client.sendRaw(Endpoint("/products/", query = params))
        // Decoding happens outside sendRaw, so only parse failures are mapped to ApiError.Decoding
        // here.
        try {
            return appJson.decodeFromString(PaginatedProducts.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** `/products/column-values/?column=<key>&q=…` — значения колонки, пустые отбрасываются. */
    suspend fun columnValues(client: ApiClient, column: String, q: String): List<String> {
        val params = mutableListOf("column" to column)
        val t = q.trim()
        // A blank q is omitted rather than sent empty, so the server receives only column.
        if (t.isNotEmpty()) params += "q" to t
        val raw = client.sendRaw(Endpoint("/products/column-values/", query = params))
        val vals: List<String> = try {
            appJson.decodeFromString(ListSerializer(String.serializer()), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        // Blank strings are dropped after decoding, so ["", "Bosch", " "] yields ["Bosch"].
        return vals.filter { it.isNotBlank() }
    }

    /** `/products/search-by-applicability/` — обязательный `brand`; `receiptStatus` = "all" не передаётся. */
    suspend fun byApplicability(
        client: ApiClient,
        brand: Int,
        model: Int? = null,
        generation: Int? = null,
        body: Int? = null,
        engine: Int? = null,
        page: Int = 1,
        pageSize: Int = 50,
        search: String? = null,
        receiptStatus: String? = null,
        /** Диапазон цены → `cf.price` в виде `min-max`; запятая заменяется точкой. */
        priceMin: String? = null,
        priceMax: String? = null,
        /** Поле сортировки; пустое не передаётся. */
        ordering: String? = null,
        /** Фильтры колонок `cf.<key>`, как в `/products/`. */
        filters: Map<String, String> = emptyMap(),
        /** Передаёт `hide_kit_supplies=1`. */
        hideKitSupplies: Boolean = false,
    ): PaginatedProducts {
        val params = mutableListOf(
            "brand" to brand.toString(),
            "page" to page.toString(),
            "page_size" to pageSize.toString(),
        )
        // Each optional id is sent only when non-null; zero is still sent as "0".
        if (model != null) params += "model" to model.toString()
        if (generation != null) params += "generation" to generation.toString()
        if (body != null) params += "body" to body.toString()
        if (engine != null) params += "engine" to engine.toString()
        search?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { params += "q" to it }
        // Exact match on "all" only; any other value, including an empty string, is passed as
        // receipt_status.
        receiptStatus?.takeIf { it != "all" }?.let { params += "receipt_status" to it }
        // A missing bound becomes an empty string, so priceMin "1,5" with no priceMax gives
        // mn="1.5", mx="".
        val mn = priceMin?.trim()?.replace(',', '.').orEmpty()
        val mx = priceMax?.trim()?.replace(',', '.').orEmpty()
        // The range is sent whenever either side is present, so the example above sends
        // cf.price=1.5- and priceMax "100" alone sends cf.price=-100.
        if (mn.isNotEmpty() || mx.isNotEmpty()) params += "cf.price" to "$mn-$mx"
        // Ordering is not trimmed, so a whitespace-only value is still sent.
        ordering?.let { if (it.isNotEmpty()) params += "ordering" to it }
        params += ProductsApi.columnFilterParams(filters)
        // The flag adds the parameter only when true; false sends nothing rather than 0.
        if (hideKitSupplies) params += "hide_kit_supplies" to "1"
        val raw = client.sendRaw(Endpoint("/products/search-by-applicability/", query = params))
        try {
            return appJson.decodeFromString(PaginatedProducts.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Справочник каталога `CatalogRef`: одна страница из 50 записей с поиском на сервере. */
    private suspend fun options(
        client: ApiClient,
        path: String,
        search: String,
        extra: List<Pair<String, String>> = emptyList(),
    ): List<CatalogRef> {
        // page_size is fixed at 50 and extra parameters follow it, so callers cannot request more
        // than one page of 50.
        val params = listOf("page_size" to "50") + extra
        val q = search.trim()
        // The search term goes last and only when non-blank after trimming.
        val query = if (q.isEmpty()) params else params + ("search" to q)
        val raw = client.sendRaw(Endpoint(path, query = query))
        val page = try {
            appJson.decodeFromString(CatalogRefPage.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
        // Only results are returned; any paging data in CatalogRefPage is discarded.
        return page.results
    }

    suspend fun brands(client: ApiClient, search: String = ""): List<CatalogRef> =
        options(client, "/catalog/car-brands/", search)

    /**
     * Models are filtered by the brand id passed as the brand query parameter.
     */
    suspend fun models(client: ApiClient, brand: Int, search: String = ""): List<CatalogRef> =
        options(client, "/catalog/car-models/", search, listOf("brand" to brand.toString()))

    /**
     * Generations are narrowed by the model id in the same way, giving a brand, model, generation
     * chain of lookups.
     */
    suspend fun generations(client: ApiClient, model: Int, search: String = ""): List<CatalogRef> =
        options(client, "/catalog/car-generations/", search, listOf("model" to model.toString()))

    suspend fun bodies(client: ApiClient, search: String = ""): List<CatalogRef> =
        options(client, "/catalog/car-bodies/", search)

    suspend fun engines(client: ApiClient, search: String = ""): List<CatalogRef> =
        options(client, "/catalog/car-engines/", search)
}
