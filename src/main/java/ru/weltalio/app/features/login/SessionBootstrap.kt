/*
 * Drives sign-in and sign-up against the backend and turns their results into session state. A
 * login decodes the token response into LoginResponseDTO, and the caller hands that to apply.
 * apply fills the tenant store's memberships and chosen company, then records tokens and user in
 * the auth store, then loads permissions. marketSignup only checks that the reply decodes.
 * authErrorText turns any thrown exception into text for the user.
 */
package ru.weltalio.app.features.login

import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.AuthTokens
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.HttpMethod
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.jsonBody
import ru.weltalio.app.core.store.AuthUser
import ru.weltalio.app.core.store.CompanyMembershipInfo

/**
 * Bootstrapping a brand-new session: POST /auth/token/, apply tokens
 * + active memberships to the session stores, then refresh permissions.
 */
object SessionBootstrap {

    /** Tenant login: phone + password. */
    suspend fun login(container: AppContainer, phone: String, password: String): LoginResponseDTO {
        val body = JSONObject().put("phone", phone).put("password", password)
        // No tokens exist before login, so the request needs no auth and is not retried after a
        // 401; a 401 reaches authErrorText as wrong credentials.
        val raw = container.apiClient.sendRaw(
            Endpoint(
                path = "/auth/token/",
                method = HttpMethod.POST,
                body = jsonBody(body),
                requiresAuth = false,
                retryAfterUnauthorized = false
            )
        )
        // HTTP failures thrown by sendRaw pass through unchanged; only parse failures become
        // ApiError.Decoding.
        return try {
            appJson.decodeFromString<LoginResponseDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /** Market-first signup (without login). */
    suspend fun marketSignup(
        container: AppContainer,
        phone: String,
        email: String?,
        password: String,
        fullName: String?,
        consent: Boolean
    ) {
        // In org.json, putting a null value removes the key, so a missing email or full name is
        // left out of the body rather than sent as null.
        val body = JSONObject()
            .put("phone", phone)
            .put("email", email)
            .put("password", password)
            .put("full_name", fullName)
            .put("consent", consent)
        val raw = container.apiClient.sendRaw(
            Endpoint(
                path = "/market/auth/signup/",
                method = HttpMethod.POST,
                body = jsonBody(body),
                requiresAuth = false,
                retryAfterUnauthorized = false
            )
        )
        // The response is only validated; its content is not used.
        try {
            appJson.decodeFromString<MarketSignupResponseDTO>(raw)
        } catch (e: Exception) {
            throw ApiError.Decoding(e)
        }
    }

    /**
     * Apply a successful login response: populate tokens, user,
     * permissions, and memberships.
     */
    suspend fun apply(
        container: AppContainer,
        response: LoginResponseDTO,
        marketOnlyRequested: Boolean
    ) {
        // Null memberships count as an empty list, and inactive ones are dropped before they are
        // stored.
        val active = (response.user.memberships ?: emptyList())
            .filter { it.isActive }
            .map {
                CompanyMembershipInfo(
                    slug = it.companySlug,
                    name = it.companyName,
                    role = it.role,
                    isMarketBuyer = it.companyIsMarketBuyer,
                    codeMode = it.companyCodeMode,
                    phoneSections = it.companyPhoneSections
                )
            }
        // The list is stored before a company is chosen, so switchTo always picks from the new
        // memberships.
        container.tenantStore.setMemberships(active)
        val currentSlug = container.tenantStore.companySlug.value
        // The current company is kept if it is still active. With current "a" and active [b, a], a
        // stays. With current "c", b is chosen. With an empty list nothing switches.
        val switched = active.firstOrNull { it.slug == currentSlug }
        if (switched != null) {
            container.tenantStore.switchTo(switched)
        } else {
            active.firstOrNull()?.let { container.tenantStore.switchTo(it) }
        }
        // The isNotEmpty check is needed because all() on an empty list is true, which would flag
        // a user with no companies as market-only.
        val allMarket = active.isNotEmpty() && active.all { it.isMarketBuyer }
        container.authStore.didLogin(
            tokens = AuthTokens(access = response.access, refresh = response.refresh),
            user = AuthUser(
                id = response.user.id,
                phone = response.user.phone,
                fullName = response.user.fullName,
                email = response.user.email
            ),
            mustChangePassword = response.user.mustChangePassword,
            marketOnly = marketOnlyRequested || allMarket
        )
        // Skip eager permission fetch when forced password change blocks access.
        if (!response.user.mustChangePassword) {
            // This runs after didLogin has stored the new tokens.
            container.authStore.refreshPermissions(container.apiClient)
        }
    }

    /** Map known auth error shapes to human-friendly text. */
    fun authErrorText(e: Exception, fallback: String): String {
        if (e is ApiError.Http) {
            when (e.status) {
                // A 400 without a server message leaves the when and returns the fallback below.
                400 -> e.serverMessage?.let { return it }
                401 -> return "Неверный телефон или пароль."
                429 -> return "Слишком много попыток. Подождите минуту."
                in 500..599 -> return "Сервер недоступен. Попробуйте позже."
                else -> return e.serverMessage ?: "Не удалось войти (код ${e.status})."
            }
            return fallback
        }
        // Any non-HTTP exception shows its own message, or the fallback if it has none.
        return e.message ?: fallback
    }
}
