/*
 * Asks the digit-suggest endpoint for candidates: builds the query pairs, fetches the raw body
 * through the client, then decodes it as a JSON list of candidates.
 */
package ru.weltalio.app.features.products

import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson

/**
 * Кандидаты из `/products/digit-suggest/` для изделия с именем `name`
 * и донором `donorId`; `excludeProductId` исключается из выдачи.
 */
object DigitSuggestApi {
    suspend fun suggest(
        client: ApiClient,
        name: String,
        donorId: Int,
        excludeProductId: Int? = null,
    ): List<DigitSuggestCandidate> {
        val query = buildList {
            add("name" to name)
            add("donor" to donorId.toString())
            // Exclude is sent only when an id is given; null omits the parameter.
            if (excludeProductId != null) add("exclude" to excludeProductId.toString())
        }
        val raw = client.sendRaw(
            Endpoint(path = "/products/digit-suggest/", query = query)
        )
        // Only decoding is wrapped, so errors from sendRaw propagate unchanged.
        return try {
            appJson
                .decodeFromString<List<DigitSuggestCandidate>>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }
}
