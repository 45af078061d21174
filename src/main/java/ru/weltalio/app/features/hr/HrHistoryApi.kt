package ru.weltalio.app.features.hr

import kotlinx.serialization.decodeFromString
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson

/**
 * История смен сотрудника: `GET /hr/me/history/`.
 */
object HrHistoryApi {

    /**
     * Мои смены.
     *
     * @param month месяц; пустая строка — параметр `month` не передаётся
     */
    suspend fun mine(client: ApiClient, month: String = ""): HrHistory {
        // A month of only whitespace counts as empty, so no month parameter is sent; otherwise the
        // trimmed value is sent.
        val query = month.trim().takeIf { it.isNotEmpty() }?.let { listOf("month" to it) }.orEmpty()
        val raw = client.sendRaw(Endpoint(path = "/hr/me/history/", query = query))
        // Any parse failure surfaces as ApiError.Decoding, wrapping the cause.
        return try {
            appJson.decodeFromString<HrHistory>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }
}
