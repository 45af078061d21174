package ru.weltalio.app.core.net

import okhttp3.Call
import okhttp3.RequestBody

/** Спецификация запроса. */
data class Endpoint(
    val path: String,
    val method: HttpMethod = HttpMethod.GET,
    val query: List<Pair<String, String>> = emptyList(),
    val body: RequestBody? = null,
    val requiresAuth: Boolean = true,
    val requiresTenant: Boolean = true,
    /** Переопределение таймаутов (сек). */
    val writeTimeoutSeconds: Long? = null,
    val readTimeoutSeconds: Long? = null,
    val callTimeoutSeconds: Long? = null,
    /** Повторять ли запрос после 401. */
    val retryAfterUnauthorized: Boolean = true,
    /** Получает созданный Call. */
    val onCall: ((Call) -> Unit)? = null
)
