/*
 * Keeps the signed-in user's state: the profile, granted permission codes, the role and the
 * mustChangePassword and marketOnly flags. Each value is read from SharedPreferences into a
 * StateFlow at construction so the UI can observe it. didLogin stores the tokens and profile,
 * refreshPermissions fills the codes and role from the server, and logout clears the tokens, the
 * stored keys and every flow. Writes use apply, so a flow changes at once while the disk write
 * finishes in the background.
 */
package ru.weltalio.app.core.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.nullable
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.AuthTokens
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.TokenStore
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.features.sessions.SessionsApi

/**
 * Хранилище состояния авторизации.
 *
 * Хранит текущего пользователя, его roles/permissions, флаги mustChangePassword
 * и marketOnly, сохраняет всё на устройстве через SharedPreferences.
 * Значения роли/прав/баннеров ({@code mustChangePassword}, {@code marketOnly}) держим
 * в {@link StateFlow}, чтобы UI мог их наблюдать.
 */
class AuthStore(context: Context, private val tokenStore: TokenStore) {

    /**
     * Declared before the flows because property initializers run in order, and loadUser and the
     * later initializers read prefs.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("weltalio.authstore", Context.MODE_PRIVATE)

    private val _currentUser = MutableStateFlow(loadUser())
    val currentUser: StateFlow<AuthUser?> = _currentUser

    /**
     * Only the presence of a stored access token decides the starting value; the token is not
     * checked against the server here.
     */
    private val _isAuthenticated = MutableStateFlow(tokenStore.accessToken != null)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated

    /**
     * Множество выданных пользователю permissions-кодов.
     */
    private val _granted = MutableStateFlow<Set<String>>(
        (prefs.getStringSet(KEY_PERMS, emptySet()) ?: emptySet()).toSet()
    )
    val granted: StateFlow<Set<String>> = _granted

    /**
     * Роль пользователя. Берётся из /auth/permissions/.
     * null если permissions ещё не подгрузили.
     */
    private val _role = MutableStateFlow<String?>(prefs.getString(KEY_ROLE, null))
    val role: StateFlow<String?> = _role

    private val _mustChangePassword = MutableStateFlow(prefs.getBoolean(KEY_MUST_CHANGE_PW, false))
    val mustChangePassword: StateFlow<Boolean> = _mustChangePassword

    private val _marketOnly = MutableStateFlow(prefs.getBoolean(KEY_MARKET_ONLY, false))
    val marketOnly: StateFlow<Boolean> = _marketOnly

    /**
     * Центральная проверка доступа. UI зовёт её для скрытия пунктов меню/кнопок.
     *
     * Permission `crm.access` (umbrella-флаг) подразумевает все permissions из
     * [CRM_UMBRELLA_IMPLIES].
     */
    fun can(permission: String): Boolean {
        // Example: with granted = {"crm.access"}, can("crm.sales") passes the umbrella check and
        // returns true, while a code outside CRM_UMBRELLA_IMPLIES that is not granted returns
        // false.
        if (granted.value.contains(permission)) return true
        if (CRM_UMBRELLA_IMPLIES.contains(permission) && granted.value.contains("crm.access")) return true
        return false
    }

    /** Вызывается после успешного входа. */
    fun didLogin(
        tokens: AuthTokens,
        user: AuthUser,
        mustChangePassword: Boolean = false,
        marketOnly: Boolean = false,
    ) {
        // Leaves granted and role as they were; they change only through refreshPermissions or
        // logout.
        tokenStore.save(tokens)
        _currentUser.value = user
        prefs.edit()
            .putString(KEY_USER, appJson.encodeToString(AuthUser.serializer(), user))
            .putBoolean(KEY_MUST_CHANGE_PW, mustChangePassword)
            .putBoolean(KEY_MARKET_ONLY, marketOnly)
            .apply()
        _mustChangePassword.value = mustChangePassword
        _marketOnly.value = marketOnly
        _isAuthenticated.value = true
    }

    /** Вызывается после успешной смены пароля. */
    fun markPasswordChanged() {
        _mustChangePassword.value = false
        prefs.edit().putBoolean(KEY_MUST_CHANGE_PW, false).apply()
    }

    /**
     * Подгружает permissions с `/auth/permissions/` и кеширует их. Идемпотентно.
     */
    suspend fun refreshPermissions(client: ApiClient) {
        try {
            val st = client.sendRaw(Endpoint("/auth/permissions/"))
            // A decode failure becomes ApiError.Decoding, but the outer catch below swallows it
            // like any other error, so the cached values stay.
            val dto = try {
                appJson.decodeFromString(PermissionsDTO.serializer(), st)
            } catch (e: Exception) {
                throw ApiError.Decoding(e)
            }
            // toSet drops duplicate codes before they reach the flow and the stored string set.
            _granted.value = dto.granted.toSet()
            _role.value = dto.role
            prefs.edit()
                .putStringSet(KEY_PERMS, dto.granted.toSet())
                .putString(KEY_ROLE, dto.role)
                .apply()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine is not swallowed by the general
            // catch below.
            throw e
        } catch (_: Exception) {
            // Ошибки тихо игнорируем, прежние значения остаются.
        }
    }

    fun logout(client: ApiClient? = null) {
        // Отзываем текущую сессию на backend в фоновом потоке.
        val refresh = tokenStore.accessToken
        if (client != null && refresh != null) {
            val ua = "Weltalio/2.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
            // The revoke call blocks, so it runs on its own thread; local state is cleared right
            // away, whatever the call returns.
            Thread {
                SessionsApi.revokeCurrentBlocking(client, refresh, ua)
            }.start()
        }
        tokenStore.clear()
        prefs.edit()
            .remove(KEY_USER)
            .remove(KEY_PERMS)
            .remove(KEY_ROLE)
            .remove(KEY_MUST_CHANGE_PW)
            .remove(KEY_MARKET_ONLY)
            .apply()
        // Чистим кеш статистики.
        SharedStatsStore.clear()
        _currentUser.value = null
        _isAuthenticated.value = false
        _mustChangePassword.value = false
        _marketOnly.value = false
        _granted.value = emptySet()
        _role.value = null
    }

    private fun loadUser(): AuthUser? =
        prefs.getString(KEY_USER, null)?.let {
            // The nullable serializer lets a stored JSON null decode to null, and any parse
            // failure also yields a signed-out null instead of an exception.
            try { appJson.decodeFromString(AuthUser.serializer().nullable, it) } catch (e: Exception) { null }
        }

    /**
     * Renaming any of these keys leaves values saved under the old name unread and uncleared by
     * logout.
     */
    private companion object {
        const val KEY_USER = "auth.currentUser"
        const val KEY_PERMS = "auth.permissions"
        const val KEY_ROLE = "auth.role"
        const val KEY_MUST_CHANGE_PW = "auth.mustChangePassword"
        const val KEY_MARKET_ONLY = "auth.marketOnly"
    }
}

/**
 * Permissions, которые подразумеваются umbrella-флагом `crm.access`.
 */
internal val CRM_UMBRELLA_IMPLIES: Set<String> = setOf(
    "crm.sales",
    "crm.logistics",
    "analytics.calls",
    "analytics.views",
)
