/*
 * Wraps the AHO endpoints. Each call builds an Endpoint, sends it through the given ApiClient, and
 * passes the raw body to AhoJson inside decoding. Parse failures therefore surface as
 * ApiError.Decoding, while errors raised by the client pass through unchanged. photo returns the
 * bytes undecoded. The helpers at the bottom turn a caught error into user text, treating 403 and
 * 404 as no access.
 */
package ru.weltalio.app.features.aho

import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.jsonBody

/**
 * Вызовы АХО поверх HTTP-контура Android.
 * Ошибки ДЕКОДА (не HTTP) оборачиваются в ApiError.Decoding.
 */
object AhoApi {
    const val NO_ACCESS_TITLE: String = "Нет доступа к АХО"

    suspend fun scan(client: ApiClient, code: String): AhoScanResult {
        // Recognised codes are sent in machine form, so "т-000123" uppercases to "Т-000123" and
        // becomes "00T000123". Anything else is sent only trimmed.
        val normalized = AhoCode.normalize(code) ?: code.trim()
        val bytes = client.sendRaw(Endpoint("/aho/scan/", query = listOf("code" to normalized)))
        return decoding { AhoJson.scan(bytes) }
    }

    suspend fun move(client: ApiClient, itemId: Int, locationId: Int?): AhoItem {
        val payload = org.json.JSONObject()
            .put("location_id", locationId ?: org.json.JSONObject.NULL)
        val bytes = client.sendRaw(
            Endpoint("/aho/items/$itemId/move/", method = HttpMethod.POST, body = jsonBody(payload))
        )
        return decoding { AhoJson.item(bytes) }
    }

    suspend fun locations(client: ApiClient): List<AhoLocation> {
        val bytes = client.sendRaw(Endpoint("/aho/locations/"))
        return decoding { AhoJson.locations(bytes) }
    }

    suspend fun photo(client: ApiClient, itemId: Int, photoId: Int): ByteArray =
        client.sendBytes(Endpoint("/aho/items/$itemId/photos/$photoId/"))

    // --- 403 / 404 = «нет доступа» ---

    fun isNoAccess(e: Throwable): Boolean =
        (e as? ApiError.Http)?.status in setOf(403, 404)

    /**
     * Only HTTP 404 gets the "not enabled" text. A 403 or any non-HTTP error gets the "ask your
     * manager" text.
     */
    fun noAccessDetail(e: Throwable): String =
        if ((e as? ApiError.Http)?.status == 404)
            "Раздел АХО у вашей компании не подключён."
        else
            "Попросите руководителя открыть вам раздел АХО."

    /**
     * The no-access check runs first, so a 403 or 404 never shows the server message. After that,
     * an empty or missing server message falls back, and any other ApiError uses its own message.
     */
    fun message(e: Throwable, fallback: String): String {
        if (isNoAccess(e)) return "Нет доступа к АХО"
        val http = e as? ApiError.Http
        if (http != null) return http.serverMessage?.takeIf { it.isNotEmpty() } ?: fallback
        val api = e as? ApiError
        if (api != null) return api.message ?: fallback
        return fallback
    }

    /**
     * Only Exception is caught and rewrapped, so Errors propagate as they are.
     */
    private inline fun <T> decoding(block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        throw ApiError.Decoding(e)
    }
}
