/*
 * Bundles the dashboard's Compose state holders with the app container so that a single
 * no-argument suspend call runs loadDashboardHome, which receives every one of those holders.
 */
package ru.weltalio.app.features.dashboard

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.store.DashboardStats
import ru.weltalio.app.features.news.NewsItem

internal class DashboardHomeLoadAction(
    private val context: Context,
    private val container: AppContainer,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val stats: MutableState<DashboardStats?>,
    private val updatedAt: MutableState<Long>,
    private val isRefreshing: MutableState<Boolean>,
    private val news: MutableState<List<NewsItem>?>,
) {
    /**
     * Being suspend, it must run inside a coroutine.
     */
    suspend operator fun invoke() {
        // Forwards each held state unchanged but passes context.applicationContext as appContext,
        // not the held context itself.
        loadDashboardHome(
            container = container,
            isLoading = isLoading,
            errorMessage = errorMessage,
            stats = stats,
            updatedAt = updatedAt,
            isRefreshing = isRefreshing,
            news = news,
            appContext = context.applicationContext,
        )
    }
}
