/*
 * Builds query parameters for the payments endpoints and decodes the raw response bodies with the
 * shared appJson. list and summary both use addFilters, so a summary covers the same filtered set
 * as the pages, and list also adds paging with a fixed page size of 30. A decoding failure is
 * rethrown as ApiError.Decoding, while errors thrown by sendRaw are not caught here.
 */
package ru.weltalio.app.features.documents

import kotlinx.serialization.decodeFromString
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson

object PaymentsApi {

    /** Страница платежей, серверные пагинация и фильтры. */
    suspend fun list(
        client: ApiClient,
        page: Int,
        search: String?,
        kind: String = "",
        dateRange: String? = null,
    ): DocPage<PaymentDTO> {
        // The page size is fixed here, so callers choose only the page number.
        val q = mutableListOf("page" to page.toString(), "page_size" to "30")
        addFilters(q, search, kind, dateRange)
        client.sendRaw(Endpoint("/payments/", query = q))
            .let {
                return try {
                    appJson.decodeFromString<DocPage<PaymentDTO>>(it)
                } catch (e: Exception) {
                    // The wrapping separates malformed or unexpected JSON from request failures,
                    // since sendRaw runs outside the try.
                    throw ApiError.Decoding(e)
                }
            }
    }

    /** Сводка по тем же фильтрам, без пагинации. */
    suspend fun summary(
        client: ApiClient,
        search: String?,
        kind: String = "",
        dateRange: String? = null,
    ): PaymentsSummary {
        val q = mutableListOf<Pair<String, String>>()
        addFilters(q, search, kind, dateRange)
        client.sendRaw(Endpoint("/payments/summary/", query = q))
            .let {
                return try {
                    appJson.decodeFromString<PaymentsSummary>(it)
                } catch (e: Exception) {
                    throw ApiError.Decoding(e)
                }
            }
    }

    private fun addFilters(
        q: MutableList<Pair<String, String>>,
        search: String?,
        kind: String,
        dateRange: String?,
    ) {
        // A blank search and an empty kind are left out rather than sent empty, but dateRange is
        // sent whenever it is non-null, even if empty.
        if (!search.isNullOrBlank()) q += "search" to search
        if (kind.isNotEmpty()) q += "payment_kind" to kind
        if (dateRange != null) q += "cf.date" to dateRange
    }
}
