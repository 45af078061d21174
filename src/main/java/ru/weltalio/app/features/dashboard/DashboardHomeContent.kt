/*
 * Builds the scrolling body of the home dashboard inside a BoxScope from state holders owned by
 * the caller. It reads their current values and passes the mutable ones on to child composables.
 * Content runs top to bottom: the header, an optional error banner, the Today carousel, tile
 * sections or a placeholder card, the last-update time and the news block. Tiles pass through
 * visibleHomeTiles and then groupHomeTiles before each group is drawn as one section. A nested
 * scroll connection clears keyboard focus as scrolling starts.
 */
package ru.weltalio.app.features.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.store.AuthUser
import ru.weltalio.app.core.store.DashboardStats
import ru.weltalio.app.features.news.NewsItem
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Содержимое обновляемой области главного экрана: шапка, баннер ошибки, карусель
 * «Сегодня», разделы с плитками, время обновления и блок новостей.
 */
@Composable
internal fun BoxScope.DashboardHomeContent(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    container: AppContainer,
    onNavigate: (HomeRoute) -> Unit,
    hideToday: Boolean,
    todayCards: List<List<TodayMetric>>,
    companySections: List<String>,
    palette: ThemePalette,
    authUser: State<AuthUser?>,
    errorMessage: MutableState<String?>,
    stats: MutableState<DashboardStats?>,
    loading: MutableState<Boolean>,
    todayExtras: MutableState<Map<TodayMetric, Int>>,
    grantedCodes: State<Set<String>>,
    hiddenTileIds: State<Set<String>>,
    tileOrder: State<List<String>>,
    marketBadge: MutableIntState,
    scannerOpen: MutableState<Boolean>,
    lastUpdated: MutableState<Long?>,
    news: MutableState<List<NewsItem>>,
    onNewsClick: (NewsItem) -> Unit,
) {
    // Прокрутка экрана прячет клавиатуру и снимает фокус с полей ввода.
    val hideKeyboardOnScroll = remember {
        // Remembered without keys, so this object, and the keyboardController and focusManager it
        // captured, are kept across recompositions.
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                keyboardController?.hide()
                focusManager.clearFocus()
                // Returning Offset.Zero consumes none of the delta, so scrolling proceeds
                // unchanged. The hide and clear calls run on every pre-scroll event, not just the
                // first one of a gesture.
                return Offset.Zero
            }
        }
    }

    // The padding comes after verticalScroll in the chain, so the 16dp inset sits inside the
    // scrolled content and moves with it. spacedBy puts 20dp between each pair of direct children.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .nestedScroll(hideKeyboardOnScroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The user's name is null while authUser holds no user. Tapping the header navigates to
        // HomeRoute.PROFILE.
        HomeHeader(
            "\u0421\u043a\u043b\u0430\u0434",
            container.tenantStore.currentCompanyName(),
            authUser.value?.fullName,
            { onNavigate(HomeRoute.PROFILE) },
        )

        // The banner appears only while errorMessage is non-null. Setting it back to null removes
        // the banner.
        errorMessage.value?.let { ErrorBanner(it) }

        // The carousel stays hidden while the Today block is set hidden, even if todayCards still
        // holds earlier items.
        if (!hideToday && todayCards.isNotEmpty()) {
            // The page count equals the number of inner lists, so three lists give pages 0 to 2.
            // Each page receives the whole todayCards list plus its index and picks out its own
            // metrics.
            TodayCarousel(todayCards.size, 16.dp) { page ->
                TodayCarouselPage(todayCards, stats, loading, todayExtras, page)
            }
        }

        // Recomputed on every recomposition from the granted codes, hidden set, order and company
        // sections.
        val tiles = visibleHomeTiles(grantedCodes.value, hiddenTileIds.value, tileOrder.value, companySections)
        // The list is empty when every tile is filtered out. The single text card then takes the
        // place of all sections.
        if (tiles.isEmpty()) {
            Text(
                "\u0412\u0441\u0435 \u0440\u0430\u0437\u0434\u0435\u043b\u044b \u0441\u043a\u0440\u044b\u0442\u044b. \u0412\u0435\u0440\u043d\u0443\u0442\u044c \u2014 \u00ab\u041f\u0440\u043e\u0444\u0438\u043b\u044c \u2192 \u0413\u043b\u0430\u0432\u043d\u044b\u0439 \u044d\u043a\u0440\u0430\u043d\u00bb.",
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .padding(16.dp),
                color = palette.inkSoft,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        } else {
            // One HomeSection is drawn per group, titled with group.title, in the iteration order
            // that groupHomeTiles returns.
            for ((group, groupTiles) in groupHomeTiles(tiles)) {
                HomeSection(group.title) {
                    // Every section shares the same marketBadge and scannerOpen.
                    HomeSectionTiles(groupTiles, onNavigate, marketBadge, scannerOpen)
                }
            }
        }

        // The value is read as epoch milliseconds and formatted as HH:mm in the default locale and
        // time zone. The date is dropped, so 09:05 today and 09:05 yesterday look the same. A new
        // formatter is built on each recomposition that reaches this line.
        lastUpdated.value?.let { time ->
            Text(
                "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e " +
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time)),
                modifier = Modifier.fillMaxWidth(),
                color = palette.inkSoft,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }

        // With an empty news list, both the heading row and the carousel are omitted.
        if (news.value.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A null contentDescription leaves the icon out of accessibility output, and
                    // the text next to it carries the label.
                    Icon(
                        Icons.Default.Campaign,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = palette.accent,
                    )
                    Text(
                        "\u041d\u043e\u0432\u043e\u0441\u0442\u0438",
                        color = palette.inkSoft,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Receives the current snapshot of news.value together with the click callback
                // from the caller.
                NewsCarousel(news.value, onNewsClick)
            }
        }
    }
}
