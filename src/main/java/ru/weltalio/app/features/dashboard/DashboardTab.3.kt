/*
 * Runs the dashboard tab as a small in-memory router: a remembered route picks which screen to
 * show, and a remembered news item, when set, adds a detail view after it. Child screens return by
 * setting the route back to HOME, and back presses close the news detail before leaving a route.
 */
package ru.weltalio.app.features.dashboard

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.analytics.AnalyticsScreen
import ru.weltalio.app.features.market.MarketHomeScreen
import ru.weltalio.app.features.news.NewsItem

@Composable
fun DashboardTab(container: AppContainer, modifier: Modifier = Modifier, onOpenTargets: () -> Unit) {
    // Both values are plain remembered state, so they reset to HOME and no news when this
    // composable leaves composition or the activity is recreated.
    var route by remember { mutableStateOf(HomeRoute.HOME) }
    var selectedNews by remember { mutableStateOf<NewsItem?>(null) }
    // Back is handled here only while something is open; on HOME with no news it passes to outer
    // handlers.
    BackHandler(enabled = route != HomeRoute.HOME || selectedNews != null) {
        if (selectedNews != null) {
            selectedNews = null
        } else {
            route = HomeRoute.HOME
        }
    }
    when (route) {
        HomeRoute.MARKET -> MarketHomeScreen(container, onBack = { route = HomeRoute.HOME })
        HomeRoute.DAYS -> DripplyTab(container, onBack = { route = HomeRoute.HOME })
        HomeRoute.COMPLICATIONS -> ComplicationsTab(container, onBack = { route = HomeRoute.HOME })
        HomeRoute.ANALYTICS -> AnalyticsScreen(container, onBack = { route = HomeRoute.HOME })
        HomeRoute.HOME -> DashboardHome(
            container = container,
            modifier = modifier,
            onScannerAction = onOpenTargets,
            onNavigate = { picked -> route = picked },
            onNewsClick = { selectedNews = it }
        )
    }
    selectedNews?.let { newsItem ->
        NewsDetail(newsItem, onBack = { selectedNews = null })
    }
}
