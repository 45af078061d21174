/*
 * STAND-IN SERVER (not part of the app): the account's own settings. Password change, requests
 * to change the login phone (an operator decides them; until then they stay pending), the list of
 * the user's logins (sessions of `Tokens`) with ending one or all others, and the downloads
 * channel's `version.json`.
 */
package ru.weltalio.standin

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PhoneChange(
    val id: Int,
    val userId: Int,
    val oldPhone: String,
    val newPhone: String,
    var status: String = "pending",
    val createdAt: String = Instant.now().toString(),
)

/** What the server knows of a login: the device it came from, when it began and was last seen. */
class LoginSeen(var device: String, val loggedAt: String, var lastSeen: String)

class ProfileData {
    val phoneChanges = mutableListOf<PhoneChange>()
    val logins = mutableMapOf<String, LoginSeen>()
    /** The downloads channel's `version.json`; null → 404. */
    var appVersion: JsonObject? = null

    fun load(seed: Seed) {
        phoneChanges.clear()
        logins.clear()
        appVersion = seed.appVersion
    }
}

fun StandInServer.profileRoutes() {
    val profile = store.profile

    fun Call.currentSid(): String? =
        tokens.sessionOf(headers["authorization"].orEmpty().removePrefix("Bearer ").trim(), "access")

    fun PhoneChange.json() = buildJsonObject {
        put("id", id)
        put("old_phone", oldPhone)
        put("new_phone", newPhone)
        put("status", status)
        put("reject_reason", "")
        put("created_at", createdAt)
    }

    route("POST", "/auth/change-password/") {
        val current = required("current_password")
        val next = required("new_password")
        if (current != user.password) throw fieldError("current_password", "Текущий пароль указан неверно.")
        if (next.length < 8) throw fieldError("new_password", "Пароль короче 8 символов.")
        if (next == current) throw fieldError("new_password", "Новый пароль совпадает с текущим.")
        user.password = next
        user.mustChangePassword = false
        JsonObject(emptyMap())
    }

    route("GET", "/auth/phone-change/") {
        profile.phoneChanges.lastOrNull { it.userId == user.id }?.json()
    }

    route("POST", "/auth/phone-change/") {
        val digits = required("new_phone").filter { it.isDigit() }
        val password = required("password")
        if (password != user.password) throw fieldError("password", "Пароль указан неверно.")
        if (digits.length != 11) throw fieldError("new_phone", "Номер должен содержать 11 цифр.")
        val phone = "+7" + digits.drop(1)
        if (phone == user.phone) throw fieldError("new_phone", "Это ваш текущий номер.")
        if (store.userByPhone(phone) != null) throw fieldError("new_phone", "Этот номер уже занят.")
        if (profile.phoneChanges.any { it.userId == user.id && it.status == "pending" }) {
            throw HttpError(400, "Заявка уже на рассмотрении.")
        }
        val request = PhoneChange((profile.phoneChanges.maxOfOrNull { it.id } ?: 0) + 1, user.id, user.phone, phone)
        profile.phoneChanges += request
        201 to request.json()
    }

    route("DELETE", "/auth/phone-change/") {
        val pending = profile.phoneChanges.lastOrNull { it.userId == user.id && it.status == "pending" }
            ?: throw HttpError(404, "Заявки на рассмотрении нет.")
        pending.status = "cancelled"
        null
    }

    route("GET", "/auth/sessions/") {
        val current = currentSid()
        val now = Instant.now().toString()
        current?.let { sid ->
            profile.logins.getOrPut(sid) { LoginSeen("", now, now) }.apply {
                device = headers["user-agent"] ?: "Неизвестное устройство"
                lastSeen = now
            }
        }
        buildJsonArray {
            tokens.sessions.filterValues { it == user.id }.keys.sorted().forEach { sid ->
                val seen = profile.logins.getOrPut(sid) { LoginSeen("Неизвестное устройство", now, now) }
                add(buildJsonObject {
                    put("sid", sid)
                    put("device", seen.device)
                    put("app", "android")
                    put("ip_address", "127.0.0.1")
                    put("logged_at", seen.loggedAt)
                    put("last_seen_at", seen.lastSeen)
                    put("current", sid == current)
                })
            }
        }
    }

    route("DELETE", "/auth/sessions/{sid}/") {
        val sid = groups[0]
        if (tokens.sessions[sid] != user.id) throw HttpError(404, "Вход не найден.")
        tokens.endSession(sid)
        null
    }

    route("POST", "/auth/sessions/revoke-others/") {
        val current = currentSid()
        val others = tokens.sessions.filter { it.value == user.id && it.key != current }.keys.toList()
        others.forEach(tokens::endSession)
        buildJsonObject { put("revoked", others.size) }
    }

    route("GET", "/downloads/version.json") {
        profile.appVersion ?: throw HttpError(404, "Не найдено.")
    }
}
