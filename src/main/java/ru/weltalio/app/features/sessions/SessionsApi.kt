package ru.weltalio.app.features.sessions

import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson

/** /auth/sessions/ — список сессий, отзыв одной или остальных сессий, выход текущей. */
object SessionsApi {

    suspend fun list(client: ApiClient): List<LoginSessionDto> {
        val raw = client.sendRaw(Endpoint("/auth/sessions/"))
        return try {
            // Any decoding failure is rethrown as ApiError.Decoding, while errors from sendRaw
            // propagate unchanged.
            appJson.decodeFromString(ListSerializer(LoginSessionDto.serializer()), raw)
        } catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    suspend fun revoke(client: ApiClient, sid: String) {
        client.sendRaw(Endpoint("/auth/sessions/$sid/", HttpMethod.DELETE))
    }

    suspend fun revokeOthers(client: ApiClient) {
        client.sendRaw(Endpoint("/auth/sessions/revoke-others/", HttpMethod.POST))
    }

    /**
     * Погасить ТЕКУЩУЮ сессию БЛОКИРУЮЩИМ POST /auth/logout/ с пустым телом.
     * Ошибку молча проглатываем.
     * @param access текущий Bearer access (шлём как есть), @param userAgent значение заголовка User-Agent.
     */
    fun revokeCurrentBlocking(client: ApiClient, access: String, userAgent: String) {
        // Every exception is swallowed, so the caller cannot tell whether the server ended the
        // session.
        try {
            val req = Request.Builder()
                .url(ApiConfig.url("/auth/logout/"))
                .post(ByteArray(0).toRequestBodyCompat())
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .header("Authorization", "Bearer $access")
                .build()
            // The empty use block only closes the response so the connection is released. Status
            // and body are never read, and the call blocks the calling thread.
            client.http.newCall(req).execute().use { }
        } catch (e: Exception) {
            // ошибку игнорируем
        }
    }

    /**
     * The null media type sends the empty body without a Content-Type header.
     */
    private fun ByteArray.toRequestBodyCompat(): okhttp3.RequestBody =
        okhttp3.RequestBody.create(null, this)
}
