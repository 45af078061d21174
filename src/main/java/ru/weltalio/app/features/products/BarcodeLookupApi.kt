package ru.weltalio.app.features.products

import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson

/**
 * Network call for `GET /products/by-barcode/?code=&include_deleted=`.
 */
object BarcodeLookupApi {

    /**
     * Two-mode lookup:
     *
     * - **By code**: `articleOnly == false`. Hits
     *   `/products/by-barcode/?code=`, optionally with
     *   `include_deleted=1`. When every returned product is deleted, a
     *   SECOND request without `include_deleted` is made and its
     *   non-deleted products are put in front of the deleted ones.
     *   Duplicate ids (the same row showing up in both lists) are
     *   de-duped by id.
     * - **By article**: `articleOnly == true`. The products of a
     *   "product" response are filtered client-side by
     *   [LookupWhy.articleMatches]. An empty survivor set becomes
     *   `kind="not_found"`.
     */
    suspend fun lookup(
        client: ApiClient,
        code: String,
        includeDeleted: Boolean = false,
        articleOnly: Boolean = false,
    ): BarcodeLookupResponse {
        // The trimmed code is both sent and used for article matching, so surrounding whitespace
        // affects neither.
        val trimmed = code.trim()
        val params = buildList {
            add("code" to trimmed)
            if (includeDeleted) add("include_deleted" to "1")
        }
        val raw = client.sendRaw(Endpoint("/products/by-barcode/", query = params))
        val response = try {
            appJson.decodeFromString(BarcodeLookupResponse.serializer(), raw)
        } catch (e: Exception) {
            // Parse failures of any kind are rethrown as ApiError.Decoding, with the cause kept.
            throw ApiError.Decoding(e)
        }
        return when {
            // articleOnly takes precedence over includeDeleted, so the deleted-row merge below
            // never runs in article mode.
            articleOnly -> {
                if (response.kind != "product") return response
                val keepers = response.products.filter { p ->
                    LookupWhy.articleMatches(p.productNumber, trimmed)
                }
                if (keepers.isEmpty()) {
                    response.copy(kind = "not_found", products = emptyList())
                } else {
                    response.copy(products = keepers)
                }
            }
            includeDeleted -> {
                // Union with a fetch without include_deleted so non-deleted
                // products show up in the same result. The extra call is
                // only made when every returned row is deleted.
                if (response.kind == "product" && response.products.isNotEmpty() &&
                    response.products.all { it.isDeleted }
                ) {
                    val liveRaw = client.sendRaw(
                        Endpoint("/products/by-barcode/", query = listOf("code" to trimmed)),
                    )
                    val live = try {
                        appJson.decodeFromString(BarcodeLookupResponse.serializer(), liveRaw)
                    } catch (e: Exception) {
                        throw ApiError.Decoding(e)
                    }
                    // A non-product second response adds nothing, and the first response is
                    // returned unchanged.
                    val extras = if (live.kind == "product") {
                        live.products.filter { !it.isDeleted }
                    } else {
                        emptyList()
                    }
                    if (extras.isEmpty()) {
                        response
                    } else {
                        val seen = extras.map { it.id }.toSet()
                        // Live rows come first, and deleted rows whose id also appears live are
                        // dropped. For example, live [A] and deleted [A, B] give [A live, B
                        // deleted].
                        val merged = extras + response.products.filter { it.id !in seen }
                        response.copy(products = merged)
                    }
                } else {
                    // Keep the server's order but put live rows at
                    // the top.
                    response.copy(products = response.products.sortedBy { it.isDeleted })
                }
            }
            else -> response
        }
    }
}
