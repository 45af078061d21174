/*
 * Wraps account endpoints for password and phone-number changes. Every call goes through
 * ApiClient.sendRaw, with request bodies built as JSONObject and replies decoded by appJson. The
 * two reads differ on bad input: phoneChange turns an unreadable reply into null, while
 * requestPhoneChange raises an error.
 */
package ru.weltalio.app.features.profile

import kotlinx.serialization.decodeFromString
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody

object AccountApi {

    /** POST /auth/change-password/. */
    suspend fun changePassword(client: ApiClient, current: String, newPassword: String) {
        // The reply text is dropped, so a failure can only surface as an exception from sendRaw.
        client.sendRaw(Endpoint(
            "/auth/change-password/", HttpMethod.POST,
            body = JSONObject().put("current_password", current).put("new_password", newPassword).jsonBody(),
        ))
    }

    /** GET /auth/phone-change/ — the pending change, or null when the body is blank or unparseable. */
    suspend fun phoneChange(client: ApiClient): PhoneChangeRequest? {
        val text = client.sendRaw(Endpoint("/auth/phone-change/"))
        if (text.isBlank()) return null   // empty body → no pending change
        // A malformed body also becomes null, so callers cannot tell it apart from having no
        // pending change.
        return runCatching { appJson.decodeFromString<PhoneChangeRequest>(text) }.getOrNull()
    }

    /** POST /auth/phone-change/ — {new_phone, password}. */
    suspend fun requestPhoneChange(client: ApiClient, newPhone: String, password: String): PhoneChangeRequest {
        val body = JSONObject()
            .put("new_phone", newPhone).put("password", password).jsonBody()
        val text = client.sendRaw(Endpoint("/auth/phone-change/", HttpMethod.POST, body = body))
        // Unlike phoneChange, a reply that fails to decode is an error here, thrown as
        // ApiError.Decoding with the cause attached.
        return try { appJson.decodeFromString<PhoneChangeRequest>(text) }
        catch (e: Exception) { throw ApiError.Decoding(e) }
    }

    /** DELETE /auth/phone-change/ — revoke the pending request. */
    suspend fun cancelPhoneChange(client: ApiClient) {
        // The reply body is ignored, as in changePassword.
        client.sendRaw(Endpoint("/auth/phone-change/", HttpMethod.DELETE))
    }
}
