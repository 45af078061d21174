/*
 * Loads dashboard statistics into Compose state holders and routes home-screen tile taps. Callers
 * own every MutableState and pass them in, and the small read and write helpers wrap their values.
 * onRefreshClick marks the screen as refreshing and launches load in the given scope. load sets
 * the loading flag, fetches and decodes the stats, stores them with a timestamp, saves them for
 * the widget and asks it to update, then fetches the news feed. Loading and refreshing are cleared
 * in a finally block, so they end false even on failure or cancellation.
 */
package ru.weltalio.app.features.dashboard

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.Endpoint
import ru.weltalio.app.core.net.appJson
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.core.store.DashboardStats
import ru.weltalio.app.core.store.SharedStatsStore
import ru.weltalio.app.features.news.NewsApi
import ru.weltalio.app.features.news.NewsItem
import ru.weltalio.app.widget.StatsWidget

/**
 * Thin accessors used in place of direct property access; each returns or assigns value, or
 * intValue for the counter.
 */
internal fun readStats(state: MutableState<DashboardStats?>): DashboardStats? = state.value

internal fun readLastUpdate(state: MutableState<Long?>): Long? = state.value

internal fun readNews(state: MutableState<List<NewsItem>>): List<NewsItem> = state.value

internal fun readLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun writeLoading(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

internal fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value

internal fun writeRefreshing(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

internal fun readError(state: MutableState<String?>): String? = state.value

internal fun readCount(state: MutableIntState): Int = state.intValue

internal fun readScannerOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeScannerOpen(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

internal fun readSearchText(state: MutableState<String>): String = state.value

internal fun readSelectedText(state: MutableState<String?>): String? = state.value

internal suspend fun load(
    container: AppContainer,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    stats: MutableState<DashboardStats?>,
    lastUpdate: MutableState<Long?>,
    refreshing: MutableState<Boolean>,
    news: MutableState<List<NewsItem>>,
    context: Context?,
) {
    // Clearing the previous error first means a successful retry leaves no stale message on
    // screen.
    writeLoading(loading, true)
    setError(loadError, null)
    try {
        val dashboardStats = container.apiClient.sendRaw(Endpoint("/dashboard/stats/"))
            .let {
                // Any parse failure is rethrown as ApiError.Decoding, so the outer catch humanizes
                // it like other API errors.
                try {
                    appJson.decodeFromString(DashboardStats.serializer(), it)
                } catch (e: Exception) {
                    throw ApiError.Decoding(e)
                }
            }
        setStats(stats, dashboardStats)
        setLastUpdate(lastUpdate, System.currentTimeMillis())
        // Stats are saved together with the current company slug; the widget refresh is skipped
        // when no context is given.
        SharedStatsStore.save(dashboardStats, container.tenantStore.companySlug.value)
        context?.let { StatsWidget.requestUpdate(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError(loadError, e.humanized())
    } finally {
        writeLoading(loading, false)
        writeRefreshing(refreshing, false)
    }
    // Ошибка загрузки ленты молча игнорируется.
    runCatching { NewsApi.list(container.apiClient) }.getOrNull()?.let { setNews(news, it) }
}

internal fun readMetrics(state: MutableState<Map<TodayMetric, Int>>): Map<TodayMetric, Int> = state.value

/**
 * SCANNER only raises the scanner flag and stays on this screen; every other tile maps to the
 * HomeRoute of the same name.
 */
internal fun openTile(navigate: (HomeRoute) -> Unit, scannerOpen: MutableState<Boolean>, target: HomeTile) = when (target) {
    HomeTile.SCANNER -> writeScannerOpen(scannerOpen, true)
    HomeTile.PRODUCTS -> navigate(HomeRoute.PRODUCTS)
    HomeTile.DEALS -> navigate(HomeRoute.DEALS)
    HomeTile.DONORS -> navigate(HomeRoute.DONORS)
    HomeTile.SALES -> navigate(HomeRoute.SALES)
    HomeTile.LOGISTICS -> navigate(HomeRoute.LOGISTICS)
    HomeTile.TEAM_CHAT -> navigate(HomeRoute.TEAM_CHAT)
    HomeTile.TASKS -> navigate(HomeRoute.TASKS)
    HomeTile.RECEIPTS -> navigate(HomeRoute.RECEIPTS)
    HomeTile.WRITEOFFS -> navigate(HomeRoute.WRITEOFFS)
    HomeTile.INVENTORY -> navigate(HomeRoute.INVENTORY)
    HomeTile.RETURNS -> navigate(HomeRoute.RETURNS)
    HomeTile.TRANSFERS -> navigate(HomeRoute.TRANSFERS)
    HomeTile.PAYMENTS -> navigate(HomeRoute.PAYMENTS)
    HomeTile.ANALYTICS -> navigate(HomeRoute.ANALYTICS)
    HomeTile.MARKET -> navigate(HomeRoute.MARKET)
}

internal fun onRefreshClick(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    context: Context?,
    container: AppContainer,
    loadError: MutableState<String?>,
    stats: MutableState<DashboardStats?>,
    lastUpdate: MutableState<Long?>,
    loading: MutableState<Boolean>,
    news: MutableState<List<NewsItem>>,
) {
    // Set before launching so the indicator shows at once; load's finally block turns it off when
    // the request ends.
    writeRefreshing(refreshing, true)
    scope.launch { load(container, loading, loadError, stats, lastUpdate, refreshing, news, context) }
}
