/*
 * STAND-IN SERVER (not part of the app): sign-in, tokens, permissions and market sign-up.
 */
package ru.weltalio.standin

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The user as `/auth/token/` and `/auth/me/` give it, memberships with their companies. */
fun StandInServer.userJson(user: User) = buildJsonObject {
    put("id", user.id)
    put("phone", user.phone)
    put("full_name", user.fullName)
    put("email", user.email)
    put("must_change_password", user.mustChangePassword)
    put("memberships", buildJsonArray {
        user.memberships.forEach { m ->
            val company = store.companies.getValue(m.company)
            add(buildJsonObject {
                put("company_slug", company.slug)
                put("company_name", company.name)
                put("company_code_mode", company.codeMode)
                put("company_is_market_buyer", company.isMarketBuyer)
                put("company_phone_sections", JsonArray(company.phoneSections.map(::JsonPrimitive)))
                put("role", m.role)
                put("is_active", m.active)
            })
        }
    })
}

fun StandInServer.authRoutes() {
    route("POST", "/auth/token/") {
        val phone = required("phone")
        val password = required("password")
        val user = store.userByPhone(phone)?.takeIf { it.password == password }
            ?: throw HttpError(400, buildJsonObject {
                put("non_field_errors", buildJsonArray { add(JsonPrimitive("Пользователь с таким телефоном и паролем не найден.")) })
            })
        val (access, refresh) = tokens.issue(user.id)
        buildJsonObject {
            put("access", access)
            put("refresh", refresh)
            put("user", userJson(user))
        }
    }

    route("POST", "/auth/token/refresh/") {
        val (access, refresh) = tokens.refresh(required("refresh")) ?: throw HttpError(401, buildJsonObject {
            put("detail", "Токен недействителен или просрочен")
            put("code", "token_not_valid")
        })
        buildJsonObject {
            put("access", access)
            put("refresh", refresh)
        }
    }

    route("GET", "/auth/permissions/") {
        buildJsonObject {
            put("role", membership.role)
            put("granted", JsonArray(membership.granted.map(::JsonPrimitive)))
        }
    }

    route("GET", "/auth/me/") { userJson(user) }

    route("POST", "/auth/logout/") {
        val token = headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
        tokens.sessionOf(token, "access")?.let(tokens::endSession)
        JsonObject(emptyMap())
    }

    route("POST", "/market/auth/signup/") {
        val phone = required("phone")
        required("email")
        val password = required("password")
        if (bool("consent") != true) throw fieldError("consent", "Нужно согласие на обработку данных.")
        if (store.userByPhone(phone) != null) {
            throw fieldError("phone", "Пользователь с таким телефоном уже существует.")
        }
        if (password.length < 8) throw fieldError("password", "Пароль короче 8 символов.")
        val id = (store.users.keys.maxOrNull() ?: 0) + 1
        val company = Company(slug = "buyer-$id", name = str("full_name") ?: phone, isMarketBuyer = true)
        store.companies[company.slug] = company
        store.users[id] = User(
            id, phone, password, str("full_name"), str("email"),
            memberships = mutableListOf(Membership(company.slug, role = "buyer", granted = listOf("market.access"))),
        )
        val (access, refresh) = tokens.issue(id)
        201 to buildJsonObject {
            put("access", access)
            put("refresh", refresh)
            put("company_slug", company.slug)
        }
    }
}
