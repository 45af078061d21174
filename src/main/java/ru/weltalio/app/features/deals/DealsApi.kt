/*
 * Requests one page of deals, building query pairs from page, search, group and date range, and
 * decodes the raw body into PaginatedDeals, wrapping any decoding exception in ApiError.Decoding.
 */
package ru.weltalio.app.features.deals

import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson

/**
 * Deals list call.
 */
object DealsApi {
    suspend fun list(
        client: ApiClient,
        page: Int,
        search: String?,
        group: String? = null,
        dateRange: String? = null,
    ): PaginatedDeals {
        val query = buildList {
            add("page" to page.toString())
            add("page_size" to "30")
            // Search is trimmed first, so whitespace-only text adds no parameter; group and
            // dateRange are not trimmed.
            search?.trim()?.takeIf { it.isNotEmpty() }?.let { add("search" to it) }
            group?.takeIf { it.isNotEmpty() }?.let { add("group" to it) }
            dateRange?.takeIf { it.isNotEmpty() }?.let { add("cf.date" to it) }
        }
        val raw = client.sendRaw(Endpoint(path = "/documents/deals/", query = query))
        try {
            return appJson.decodeFromString(PaginatedDeals.serializer(), raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }
}
