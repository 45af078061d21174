/*
 * Builds each store and the API client once per Application. One TokenStore is shared by auth and
 * networking, and init wires the cross-store callbacks.
 */
package ru.weltalio.app

import android.app.Application

import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.TokenStore
import ru.weltalio.app.core.store.AuthStore
import ru.weltalio.app.core.store.HomeTilesStore
import ru.weltalio.app.core.store.TenantStore
import ru.weltalio.app.ui.theme.ThemeStore

/**
 * Manual DI container.
 */
class AppContainer(app: Application) {
    val tokenStore = TokenStore(app)
    val tenantStore = TenantStore(app)
    val authStore = AuthStore(app, tokenStore)
    val themeStore = ThemeStore(app)
    val homeTilesStore = HomeTilesStore(app)
    val apiClient = ApiClient(tokenStore, tenantStore)

    init {
        // When the client reports an expired session, authStore.logout() is called.
        apiClient.onSessionExpired = { authStore.logout() }
        // Единый источник slug для ApiConfig.
        ApiConfig.tenantSlugProvider = { tenantStore.companySlug.value }
    }
}
