/*
 * Home dashboard screen: reads access grants, the selected company's membership and home-tile
 * preferences from the container stores as Compose state, and shows cached statistics at once
 * while `loadDashboard` fetches fresh data on first composition and on pull-to-refresh. The
 * mutable state holders are created here and passed to `DashboardHomeContent` and the loaders,
 * which read and write the same objects. A bottom search bar either submits a typed number or
 * opens `ScannerSheet`. A non-null `scannedCode` shows `BarcodeResultHost`, and closing that host
 * clears it. A separate loop refreshes the market pending counter every 30 seconds.
 */
package ru.weltalio.app.features.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.store.SharedStatsStore
import ru.weltalio.app.features.barcode.BarcodeResultHost
import ru.weltalio.app.features.market.MarketApi
import ru.weltalio.app.features.news.NewsItem
import ru.weltalio.app.features.scanner.ScannerSheet
import ru.weltalio.app.ui.components.RefreshableBox
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

@Composable
internal fun DashboardHome(
    container: AppContainer,
    modifier: Modifier,
    onScannerAction: () -> Unit,
    onNavigate: (HomeRoute) -> Unit,
    onNewsClick: (NewsItem) -> Unit,
) {
    val colors = Theme.palette
    // Scope tied to this composition; the refresh coroutine launched in it is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // ── Доступы ──────────────────────────────────────────────────────
    val grantedCodes = container.authStore.granted.collectAsState()
    val selectedSlug by container.tenantStore.companySlug.collectAsState()
    val memberships by container.tenantStore.memberships.collectAsState()
    // Null when no membership's slug equals the selected slug (including a null slug);
    // `phoneSections` then falls back to an empty list.
    val currentCompany = memberships.firstOrNull { it.slug == selectedSlug }
    val phoneSections = currentCompany?.phoneSections.orEmpty()
    val hiddenTiles = container.homeTilesStore.hidden.collectAsState()
    val tileOrder = container.homeTilesStore.order.collectAsState()

    // Последняя сохранённая статистика показывается сразу, до ответа сервера.
    val stats = remember { mutableStateOf(SharedStatsStore.load()?.stats) }
    // Each `remember` runs its initializer once, so the cache is read only on first composition.
    // With nothing cached, both `stats` and `updatedAt` start as null.
    val updatedAt = remember { mutableStateOf(SharedStatsStore.load()?.savedAtMillis) }
    val news = remember { mutableStateOf(emptyList<NewsItem>()) }
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Starts at 0, so no pending count exists until a market request succeeds.
    val marketPending = remember { mutableIntStateOf(0) }
    val showScanner = remember { mutableStateOf(false) }
    // While non-null, `BarcodeResultHost` is shown for this code.
    val scannedCode = remember { mutableStateOf<String?>(null) }

    // Поиск по номеру.
    val query = remember { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val context = LocalContext.current

    // Keyed on `Unit`, so the initial load runs once per entry into composition, not on every
    // recomposition. Pull-to-refresh calls the same loader with the same state holders.
    LaunchedEffect(Unit) {
        loadDashboard(container, loading, errorMessage, stats, updatedAt, refreshing, news, context.applicationContext)
    }
    // Счётчик ожидающих заявок маркета запрашивается только при доступе market.access.
    val canMarketNav = grantedCodes.value.contains("market.access")
    // Keyed on the boolean, so the request reruns only when market access is gained or lost. On
    // loss it returns early, and `marketPending` keeps its last value rather than being reset.
    LaunchedEffect(canMarketNav) {
        if (!grantedCodes.value.contains("market.access")) return@LaunchedEffect
        // Any failure of the request yields 0 here, whereas the polling loop below keeps the
        // previous value.
        marketPending.intValue = runCatching { MarketApi.pendingCount(container.apiClient).requested }.getOrDefault(0)
    }

    val currentUser = container.authStore.currentUser.collectAsState()
    val todayPrefs = rememberTodayPrefs(context)
    val hideToday = todayPrefs.hidden
    // Money cards are allowed unless `moneyVisible` is explicitly false. With `stats` still null
    // on first launch, `null != false` is true, so they are allowed until the server says
    // otherwise.
    val todayCards = remember(grantedCodes.value, stats.value?.moneyVisible, todayPrefs.raw, todayPrefs.cardsRaw) {
        TodayPrefs.resolveCards(todayPrefs.cardsRaw, todayPrefs.raw, container.authStore, stats.value?.moneyVisible != false)
    }
    // Recomputed only when the resolved card list changes, which also re-keys the extras effect
    // below.
    val todayMetrics = remember(todayCards) { TodayPrefs.union(todayCards) }
    val todayExtras = remember { mutableStateOf(emptyMap<TodayMetric, Int>()) }

    // Доп-метрики «Сегодня» не загружаются, пока блок скрыт.
    LaunchedEffect(todayMetrics, updatedAt.value, hideToday) {
        // Keyed on `updatedAt.value`, so a change of the stored timestamp reruns the load. While
        // the block is hidden nothing is fetched, and the previous extras remain in state.
        // `currentUser` may be null, so a null id can be passed.
        if (!hideToday) todayExtras.value = loadTodayExtras(todayMetrics, container.apiClient, currentUser.value?.id)
    }

    Column(
        modifier = modifier.background(colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // `weight(1f)` gives the scrollable content all height left over after the fixed-height
        // search bar below it.
        RefreshableBox(
            refreshing = refreshing.value,
            onRefresh = { scope.launch { loadDashboard(container, loading, errorMessage, stats, updatedAt, refreshing, news, context.applicationContext) } },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // The arguments are positional, so their order must match `DashboardHomeContent`'s
            // parameter list exactly.
            DashboardHomeContent(
                keyboard, focus, container, onNavigate, hideToday, todayCards, phoneSections, colors,
                currentUser, errorMessage, stats, loading, todayExtras, grantedCodes, hiddenTiles, tileOrder,
                marketPending, showScanner, updatedAt, news, onNewsClick,
            )
        }

        // Blank and empty differ here. For a query of two spaces, the placeholder is hidden (not
        // empty), but `hasQuery` is false. As a result, no clear button is shown and the round
        // button opens the scanner.
        val hasQuery = query.value.isNotBlank()
        // 50 is a percentage of the height, giving fully rounded ends.
        val searchShape = RoundedCornerShape(50)
        // Строка поиска под списком; imePadding поднимает её вслед за клавиатурой.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 14.dp)
                .shadow(16.dp, searchShape, ambientColor = colors.ink.copy(alpha = 0.08f), spotColor = colors.ink.copy(alpha = 0.08f))
                .clip(searchShape)
                .background(colors.surface)
                .border(1.dp, colors.border, searchShape)
                .height(68.dp)
                .padding(start = 18.dp, end = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative icon, so it has no content description.
            Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.inkSoft)
            Spacer(Modifier.width(10.dp))
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The hint is drawn in the same `Box`, underneath the text field, and disappears
                // as soon as any character is typed.
                if (query.value.isEmpty()) Text("Поиск по номеру", color = colors.inkSoft.copy(alpha = 0.7f), fontSize = 17.sp)
                // `KeyboardType.Number` only selects the keyboard layout; `onValueChange` stores
                // any text it receives, including pasted letters.
                BasicTextField(
                    value = query.value, onValueChange = { query.value = it }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = colors.ink, fontSize = 17.sp, fontFamily = AppFonts.sans),
                    cursorBrush = SolidColor(colors.accent),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submitQuery(keyboard, focus, query, scannedCode) }),
                )
            }
            // Clearing the query also flips the round button back to scanner mode on the next
            // recomposition.
            if (hasQuery) IconButton(onClick = { query.value = "" }) { Icon(imageVector = Icons.Default.Cancel, contentDescription = "Очистить", modifier = Modifier.size(20.dp), tint = colors.inkSoft) }
            // Круглая кнопка: при введённом номере ищет, иначе открывает сканер.
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .clip(CircleShape)
                    .background(colors.accent)
                    .clickable {
                        // `hasQuery` is captured at composition, so the click acts on the mode the
                        // button currently shows.
                        if (hasQuery) {
                            submitQuery(keyboard, focus, query, scannedCode)
                        } else {
                            // The keyboard is hidden before the scanner sheet appears over the
                            // screen.
                            keyboard?.hide()
                            showScanner.value = true
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (hasQuery) Icons.Default.Search else Icons.Default.QrCodeScanner,
                    contentDescription = if (hasQuery) "Найти" else "Сканировать товар",
                    modifier = Modifier.size(24.dp),
                    tint = colors.onAccent,
                )
            }
        }
    }

    // The three callbacks are dismissal, the sheet's extra action, and the scanned-code result.
    // Each one closes the sheet first.
    if (showScanner.value) {
        ScannerSheet(
            container,
            { showScanner.value = false },
            {
                showScanner.value = false
                onScannerAction()
            },
        ) { code ->
            showScanner.value = false
            // Routes the scan through the same `scannedCode` state that `submitQuery` receives, so
            // both paths end in `BarcodeResultHost`.
            scannedCode.value = code
        }
    }

    // The host's close callback resets the code to null, which removes the host from composition.
    scannedCode.value?.let { code ->
        BarcodeResultHost(container, code) { scannedCode.value = null }
    }

    // Раз в 30 секунд обновляет счётчик ожидающих заявок маркета; при ошибке остаётся прежнее значение.
    LaunchedEffect(Unit) {
        // The loop ends only through cancellation when the composable leaves composition. The
        // first poll happens 30 seconds after entry, because the effect at the top already made
        // the initial request.
        while (true) {
            delay(30_000L)
            // Checks access through `authStore.can` at each tick rather than the collected grant
            // state, so a revoked grant stops polling on the next tick.
            if (container.authStore.can("market.access")) {
                // On failure the current count is passed as the default, so a network error leaves
                // the badge unchanged.
                marketPending.intValue = runCatching { MarketApi.pendingCount(container.apiClient).requested }.getOrDefault(marketPending.intValue)
            }
        }
    }
}
