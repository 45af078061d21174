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
    var internalRoute by remember { mutableStateOf(HomeRoute.HOME) }
    var openedNews by remember { mutableStateOf<NewsItem?>(null) }

    // A new refresh key returns the tab to its home screen and closes any opened news.
    LaunchedEffect(refreshKey) {
        internalRoute = HomeRoute.HOME
        openedNews = null
    }

    // HOME maps to a null key, so renderRoute only ever receives non-home routes; back from any of
    // them returns straight to HOME, never to an earlier route.
    PushPop(
        stateKey = internalRoute.takeIf { it != HomeRoute.HOME },
        content = { route -> renderRoute(route, container, onLookup) { internalRoute = it } },
        onBack = { internalRoute = HomeRoute.HOME },
    ) {
        // Both back paths clear only openedNews, leaving internalRoute untouched.
        PushPop(
            stateKey = openedNews,
            content = { news -> NewsDetailScreen(news, onBack = { openedNews = null }) },
            onBack = { openedNews = null },
        ) {
            HomeScreen(
                container = container,
                modifier = modifier,
                onOpenNews = { openedNews = it },
                onNavigateRoute = { internalRoute = it },
                onLookup = onLookup,
            )
        }
    }
}
