/*
 * Fetches /news/ through the client and decodes the raw body as a list of NewsItem.
 */
package ru.weltalio.app.features.news

import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson

object NewsApi {
    suspend fun list(client: ApiClient): List<NewsItem> {
        val body = client.sendRaw(Endpoint("/news/"))
        return try {
            appJson.decodeFromString<List<NewsItem>>(body)
        } catch (e: Exception) {
            // Only decoding failures become ApiError.Decoding; errors thrown by sendRaw propagate
            // unchanged.
            throw ApiError.Decoding(e)
        }
    }
}
