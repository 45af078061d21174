package ru.weltalio.app.core.net

import android.os.Build
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.store.TenantStore

/**
 * HTTP-клиент на OkHttp с цепочкой предохранителей:
 *
 * 1. Access-токен перед запросом проверяется на срок — если истекает
 *    меньше чем через 60 с, [refresh] получает новую пару.
 * 2. Ответ 401 на авторизованном запросе → обновление токена и
 *    повтор (если задан [Endpoint.retryAfterUnauthorized]).
 * 3. Запрос требует авторизации, а токена нет вовсе → сразу [ApiError.SessionExpired].
 */
class ApiClient(
    val tokenStore: TokenStore,
    val tenantStore: TenantStore,
) {
    /** Базовый клиент; пер-эндпоинтные таймауты из [Endpoint] — в [performWith]. */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        // Без автоматических повторов на уровне транспорта.
        .retryOnConnectionFailure(false)
        .build()

    private val refreshMutex = Mutex()

    /** Вызывается, когда сессия истекла. */
    var onSessionExpired: (() -> Unit)? = null

    /** `Weltalio/2.0 (Android <версия>; <модель>)`. */
    internal val userAgent: String by lazy {
        "Weltalio/2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    suspend inline fun <reified T> send(endpoint: Endpoint): T {
        val raw = sendRaw(endpoint)
        return try {
            // Only decoding failures are wrapped. ApiError from sendRaw propagates unchanged.
            appJson.decodeFromString(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Тело ответа как текст — через ту же auth/retry-цепочку. */
    suspend fun sendRaw(endpoint: Endpoint): String = sendWith(endpoint, "application/json", { it.body?.string().orEmpty() }, { it })

    /** Тело ответа как байты. */
    suspend fun sendBytes(endpoint: Endpoint): ByteArray =
        sendWith(endpoint, "*/*", { it.body?.bytes() ?: ByteArray(0) }, { String(it) })

    /** Общая auth/retry/error-цепочка с парсингом тела [read]. */
    private suspend fun <T> sendWith(
        endpoint: Endpoint,
        accept: String,
        read: (Response) -> T,
        asText: (T) -> String,
    ): T = withContext(Dispatchers.IO) {
        val url = ApiConfig.url(endpoint.path).toHttpUrl().newBuilder().apply {
            endpoint.query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()

        val req = Request.Builder().url(url)
        when (endpoint.method) {
            HttpMethod.GET -> req.get()
            // OkHttp requires a body for POST, PATCH and PUT, so an empty one is sent. DELETE
            // accepts null.
            HttpMethod.POST -> req.post(endpoint.body ?: ByteArray(0).toRequestBody())
            HttpMethod.PATCH -> req.patch(endpoint.body ?: ByteArray(0).toRequestBody())
            HttpMethod.PUT -> req.put(endpoint.body ?: ByteArray(0).toRequestBody())
            HttpMethod.DELETE -> req.delete(endpoint.body)
        }
        req.header("Accept", accept)
        req.header("User-Agent", userAgent)
        req.header("X-Weltalio-Notification-Policy", "silent-v1")
        if (endpoint.requiresTenant) {
            tenantStore.companySlug.value?.let { req.header("X-Company-Slug", it) }
        }

        if (endpoint.requiresAuth) {
            // A missing access token fails here without calling onSessionExpired. That callback is
            // only invoked inside refresh.
            val token = ensureAccessToken() ?: throw ApiError.SessionExpired
            req.header("Authorization", "Bearer $token")
        }

        val firstAttempt = req.build()
        var (code, body) = performWith(firstAttempt, endpoint, read)

        if (code == 401 && endpoint.requiresAuth) {
            // Refresh runs even when no retry follows. It always contacts the server, because the
            // rejected access may still look valid by its expiry.
            val fresh = refresh(minValidityMs = Long.MAX_VALUE)
            if (endpoint.retryAfterUnauthorized) {
                val retry = firstAttempt.newBuilder()
                    .header("Authorization", "Bearer ${fresh.access}")
                    .build()
                // The retry result replaces both code and body. A second 401 is not retried and
                // ends as ApiError.Http.
                performWith(retry, endpoint, read).let { (c, b) -> code = c; body = b }
            }
        }

        if (code !in 200..299) {
            val text = asText(body)
            throw ApiError.Http(code, text, parseErrorMessage(text))
        }
        body
    }

    private fun perform(request: Request, endpoint: Endpoint? = null): Pair<Int, String> =
        performWith(request, endpoint) { it.body?.string().orEmpty() }

    /**
     * Ошибка разрешения имени (нет сети) → [ApiError.NoConnection],
     * прочие транспортные сбои → [ApiError.Network]. Отмена вызова
     * (`call.cancel()`) приводит к IOException("Canceled") — она
     * пробрасывается как CancellationException.
     */
    internal fun <T> performWith(request: Request, endpoint: Endpoint?, read: (Response) -> T): Pair<Int, T> {
        return try {
            // Если эндпоинт задаёт свои таймауты — отдельный клиент на этот вызов.
            val client = if (endpoint == null || (endpoint.writeTimeoutSeconds == null &&
                    endpoint.readTimeoutSeconds == null && endpoint.callTimeoutSeconds == null)) {
                http
            } else {
                // The derived client shares the base client's pool and dispatcher. Only the
                // timeouts the endpoint sets are overridden. The rest stay at 20/60/120 s.
                http.newBuilder()
                    .apply {
                        endpoint.writeTimeoutSeconds?.let { writeTimeout(it, TimeUnit.SECONDS) }
                        endpoint.readTimeoutSeconds?.let { readTimeout(it, TimeUnit.SECONDS) }
                        endpoint.callTimeoutSeconds?.let { callTimeout(it, TimeUnit.SECONDS) }
                    }
                    .build()
            }
            val call = client.newCall(request)
            // Отдаём call наружу, чтобы вызывающий код мог его отменить.
            endpoint?.onCall?.invoke(call)
            // The response is closed after read, so read must consume the body inside this call.
            call.execute().use { res -> res.code to read(res) }
        } catch (e: UnknownHostException) {
            throw ApiError.NoConnection
        } catch (e: IOException) {
            // Cancellation is recognised only by the exception message containing "Canceled". Any
            // other IOException becomes ApiError.Network.
            if (e.message?.contains("Canceled", ignoreCase = true) == true) {
                throw CancellationException("request cancelled")
            }
            throw ApiError.Network(e)
        }
    }

    /** Токен, гарантированно живой на ближайшие 60 с. */
    internal suspend fun ensureAccessToken(): String? {
        val access = tokenStore.accessToken ?: return null
        val exp = TokenStore.expirationMillis(access)
        // If the expiry cannot be read (null), the token is sent as is. Example: 30 000 ms left is
        // under 60 000, so it is refreshed.
        if (exp != null && exp - System.currentTimeMillis() < 60_000) {
            return refresh().access
        }
        return access
    }

    /**
     * Обновление пары токенов под mutex: конкурентные вызовы ждут один обмен.
     *
     * [minValidityMs] — если текущий access валиден дольше этого порога
     * ([TokenStore.expirationMillis]), он возвращается без обращения к серверу.
     */
    suspend fun refresh(minValidityMs: Long = 90_000): AuthTokens = refreshMutex.withLock {
        // Повторная проверка под локом: конкурент мог обновить, пока ждали.
        (tokenStore.accessToken to tokenStore.refreshToken).let { (a, r) ->
            val expMs = a?.let { TokenStore.expirationMillis(it) }
            // The default threshold of 90 s is above the 60 s used in ensureAccessToken. A token
            // with 45 s left that triggered this call is not handed back here. A token a
            // concurrent caller just stored, with 5 min left, is returned without a request.
            if (a != null && expMs != null && expMs - System.currentTimeMillis() > minValidityMs) {
                return AuthTokens(a, r.orEmpty())
            }
        }
        val refresh = tokenStore.refreshToken ?: run {
            onSessionExpired?.invoke()
            throw ApiError.SessionExpired
        }
        val body = JSONObject().put("refresh", refresh).jsonBody()
        val req = Request.Builder()
            .url(ApiConfig.url("/auth/token/refresh/"))
            .post(body)
            .header("Accept", "application/json")
            .build()
        // NonCancellable means that once the exchange starts, the request, the parse and the save
        // all finish even if the caller is cancelled. A pair returned by the server is therefore
        // always saved before cancellation takes effect.
        val (code, raw, saved) = withContext(
            Dispatchers.IO + NonCancellable,
        ) {
            val (c, raw) = perform(req)
            var out: AuthTokens? = null
            if (c in 200..299) {
                val obj = JSONObject(raw)
                // Если сервер не вернул новый refresh — остаётся прежний.
                val nextAccess = obj.getString("access")
                // optString gives "" for an absent key, so an empty or missing "refresh" keeps the
                // old token.
                val nextRefresh = obj.optString("refresh").ifEmpty { refresh }
                out = AuthTokens(nextAccess, nextRefresh)
                tokenStore.save(out)
            }
            Triple(c, raw, out)
        }
        // Only 401 and 403 clear the stored tokens. Other failures keep them and surface as
        // ApiError.Http.
        if (code == 401 || code == 403) {
            // 401 и 403 на обновлении означают конец сессии.
            tokenStore.clear()
            onSessionExpired?.invoke()
            throw ApiError.SessionExpired
        }
        return saved ?: throw ApiError.Http(code, raw, parseErrorMessage(raw))
    }

    /**
     * `detail` / `non_field_errors` / первая строка первого поля с ошибкой —
     * в этом порядке.
     */
    internal fun parseErrorMessage(body: String?): String? {
        if (body.isNullOrBlank()) return null
        return try {
            val obj = JSONObject(body)
            // An empty "detail" falls through. {"email":["Bad"]} yields "Bad". A body that is not
            // JSON yields null.
            obj.optString("detail").takeIf { it.isNotEmpty() }
                ?: obj.optJSONArray("non_field_errors")?.optString(0)?.takeIf { it.isNotEmpty() }
                ?: obj.keys().asSequence()
                    .mapNotNull { key -> obj.optJSONArray(key)?.optString(0)?.takeIf { it.isNotEmpty() } }
                    .firstOrNull()
        } catch (e: Exception) {
            null
        }
    }
}

/**
 * Unknown server fields are ignored, nulls for non-null fields fall back to defaults, and null
 * properties are left out when encoding.
 */
val appJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
}

val JsonMediaType = "application/json; charset=utf-8".toMediaType()

fun jsonBody(json: String): RequestBody = json.toRequestBody(JsonMediaType)
fun jsonBody(obj: JSONObject): RequestBody = obj.toString().toRequestBody(JsonMediaType)
@JvmName("jsonBodyOf")
fun JSONObject.jsonBody(): RequestBody = jsonBody(this)

/**
 * The file is read from disk only when the body is written, so it must still exist then.
 */
fun multipartFileBody(
    fields: Map<String, String> = emptyMap(),
    fileField: String,
    fileName: String,
    fileMime: String,
    file: File
): RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
    fields.forEach { (key, value) -> addFormDataPart(key, value) }
    addFormDataPart(fileField, fileName, file.asRequestBody(fileMime.toMediaType()))
}.build()

fun multipartBody(
    fields: Map<String, String>,
    fileField: String? = null,
    fileName: String? = null,
    fileMime: String? = null,
    fileBytes: ByteArray? = null
): RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
    fields.forEach { (key, value) -> addFormDataPart(key, value) }
    // The file part is added only when both fileField and fileBytes are given.
    if (fileField != null && fileBytes != null) {
        addFormDataPart(
            fileField,
            fileName ?: "file.bin",
            fileBytes.toRequestBody((fileMime ?: "application/octet-stream").toMediaType())
        )
    }
}.build()
