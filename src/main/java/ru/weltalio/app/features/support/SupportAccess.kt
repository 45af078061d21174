package ru.weltalio.app.features.support

import kotlinx.coroutines.CancellationException
import ru.weltalio.app.AppContainer

/**
 * Доступ к поддержке: нужна активная сессия в выбранной компании, где участник не
 * [ru.weltalio.app.core.store.CompanyMembershipInfo.isMarketBuyer].
 */
object SupportAccess {
    /** Число непрочитанных, либо `null`, когда доступа нет или запрос не удался. */
    suspend fun check(container: AppContainer): Int? {
        // A signed-in user is required, though only its presence is checked.
        container.authStore.currentUser.value ?: return null
        val slug = container.tenantStore.companySlug.value ?: return null
        val info = container.tenantStore.memberships.value.firstOrNull { it.slug == slug }
            ?: return null
        if (info.isMarketBuyer) return null
        return try {
            SupportApi.counts(container.apiClient)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled caller stops instead of reading null like
            // any failure.
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
