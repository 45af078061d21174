package ru.weltalio.app.features.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.news.NewsDetailScreen
import ru.weltalio.app.features.news.NewsItem
import ru.weltalio.app.ui.components.PushPop

@Composable
fun DashboardTab(
    container: AppContainer,
    modifier: Modifier,
    onLookup: () -> Unit,
    refreshKey: Int = 0,
) {
    // Route and opened news are kept separately, so each can be reset on its own.
    val routeState = remember { mutableStateOf(HomeRoute.HOME) }
    var internalRoute by routeState
    var openedNews by remember { mutableStateOf<NewsItem?>(null) }

    // A new refresh key returns the tab to its home screen and closes any opened news.
    LaunchedEffect(refreshKey) {
        internalRoute = HomeRoute.HOME
        openedNews = null
    }

    // HOME maps to a null key, so DashboardTabContent only ever receives non-home routes; back from
    // any of them returns straight to HOME, never to an earlier route.
    PushPop(
        target = internalRoute.takeIf { it != HomeRoute.HOME },
        pushed = { route -> DashboardTabContent(container, onLookup, routeState, route) },
        onPop = { internalRoute = HomeRoute.HOME },
    ) {
        // Both back paths clear only openedNews, leaving internalRoute untouched.
        PushPop(
            target = openedNews,
            pushed = { news -> NewsDetailScreen(news, onBack = { openedNews = null }) },
            onPop = { openedNews = null },
        ) {
            DashboardHome(
                container = container,
                modifier = modifier,
                onScannerAction = onLookup,
                onNavigate = { internalRoute = it },
                onNewsClick = { openedNews = it },
            )
        }
    }
}
