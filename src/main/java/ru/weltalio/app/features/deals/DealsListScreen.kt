/*
 * Drives the deals section. DealsSection layers three screens with PushPop: the filtered list at
 * the base, the create screen above it and the detail screen on top. A shared version counter
 * makes the list reload after a create or a reported change. DealsListScreen holds the group,
 * period and search filters plus paging state. On each filter, version or company change it shows
 * any cached snapshot at once, then fetches page one. loadDealsPage is the one path to
 * DealsApi.list here: it replaces or appends rows, advances the page and writes the per-company
 * cache. Rows are grouped into days, and composing the last day asks for the next page.
 */
package ru.weltalio.app.features.deals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.documents.DocAddButton
import ru.weltalio.app.features.documents.DocDates
import ru.weltalio.app.features.documents.DocDivider
import ru.weltalio.app.features.documents.DocEmptyState
import ru.weltalio.app.features.documents.DocFilterChips
import ru.weltalio.app.features.documents.DocRow
import ru.weltalio.app.features.documents.DocTopBar
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.RefreshableBox
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/** Раздел «Сделки»: список, карточка открытой сделки и новая сделка. */
@Composable
fun DealsSection(container: AppContainer, onBack: () -> Unit) {
    // Deal whose detail screen is pushed; null shows the layers beneath. The seed is the already
    // loaded deal when one is at hand, and null when opened from the list.
    var opened by remember { mutableStateOf<OpenedDeal?>(null) }
    // Unit is used as a flag: non-null while the create screen is pushed.
    var creating by remember { mutableStateOf<Unit?>(null) }
    // Bumped when a deal changes, so the list reloads its first page.
    var version by remember { mutableIntStateOf(0) }
    // Any change reported by the detail screen bumps version, which is a key of the list's load
    // effect, so the list refetches page one.
    PushPop(opened, pushed = { o ->
        DealDetailScreen(container, o.id, onDealChanged = { version++ }, onBack = { opened = null }, seed = o.seed)
    }, onPop = { opened = null }) {
        // After a create, the create layer is cleared, version is bumped for the list, and the new
        // deal opens at once with the returned DTO as its seed.
        PushPop(creating, pushed = {
            DealCreateScreen(container, onCancel = { creating = null }, onCreated = { d ->
                creating = null
                version++
                opened = OpenedDeal(d.id, d)
            })
        }, onPop = { creating = null }) {
            DealsListScreen(container, version, onOpen = { opened = it }, onCreate = { creating = Unit }, onBack = onBack)
        }
    }
}

/** Строка-заглушка, пока грузится первая страница. */
@Composable
fun DealRowSkeleton() {
    val p = Theme.palette
    // Mirrors DealRowCard's layout so the swap is steady: the same 14 dp padding and 12 dp
    // spacing, a 38 dp circle where DocRow draws its icon bubble, and two bars for title and
    // subtitle.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(38.dp).background(p.accentTint, RoundedCornerShape(50)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.width(140.dp).height(12.dp).background(p.accentTint, RoundedCornerShape(4.dp)))
            Box(Modifier.width(90.dp).height(10.dp).background(p.accentTint, RoundedCornerShape(4.dp)))
        }
    }
}

/**
 * Search is trimmed only in the key, so " 42" and "42" share a snapshot: period ALL with search "
 * 42 " gives "<group>|ALL|42".
 */
private fun cacheKey(group: String, period: DealsPeriod, search: String) = "$group|${period.name}|${search.trim()}"

/** Страница списка (первая при page = 1); результат запоминается в кэше компании. */
internal suspend fun loadDealsPage(
    container: AppContainer,
    cache: MutableMap<String, DealsListCache.Snapshot>,
    group: String,
    period: DealsPeriod,
    search: String,
    page: MutableIntState,
    items: MutableState<List<DealRow>>,
    hasMore: MutableState<Boolean>,
    total: MutableIntState,
) {
    // page holds the number of the next page to request. It is 1 before the first load and is
    // advanced after each success, so two loads fetch pages 1 and 2. If list() throws, nothing
    // below runs and no state or cache entry changes.
    val res = DealsApi.list(container.apiClient, page.intValue, search, group, period.range())
    // The page check happens before the increment below: page 1 replaces the rows, later pages
    // append to them.
    items.value = if (page.intValue == 1) res.results else items.value + res.results
    // A null next link from the server ends paging.
    hasMore.value = res.next != null
    total.intValue = res.count
    page.intValue += 1
    // The snapshot is taken after the increment, so its page is the next one to request, and its
    // items include every page loaded so far.
    cache[cacheKey(group, period, search)] = DealsListCache.Snapshot(items.value, hasMore.value, page.intValue, res.count)
}

/** Список сделок: группы, период, поиск, страницы по 30 с группировкой по дням. */
@Composable
internal fun DealsListScreen(
    container: AppContainer,
    version: Int,
    onOpen: (OpenedDeal) -> Unit,
    onCreate: () -> Unit,
    onBack: () -> Unit,
) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val slug by container.tenantStore.companySlug.collectAsState()
    // One cache map per company slug. A slug change swaps the map, and because slug is also a
    // load-effect key, it reloads the list.
    val cache = remember(slug) { DealsListCache.forTenant(slug) }
    var group by remember { mutableStateOf(DealsGroup.ALL) }
    var period by remember { mutableStateOf(DealsPeriod.ALL) }
    var search by remember { mutableStateOf("") }
    // Kept as MutableState objects rather than delegated vars so that loadDealsPage can write them
    // from outside this composable.
    val items = remember { mutableStateOf<List<DealRow>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    val total = remember { mutableIntStateOf(0) }
    // Starts true so skeleton rows show until the first result or error.
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val canCreate = container.authStore.can("deal.manage")

    // Resets paging to page one and clears the banner. Any failure other than cancellation becomes
    // the banner text. loading ends either way, so the empty state can replace the skeleton.
    suspend fun reload() {
        page.intValue = 1
        error = null
        runCatching { loadDealsPage(container, cache, group.value, period, search, page, items, hasMore, total) }
            .onFailure { if (it is CancellationException) throw it; error = humanized(it) }
        loading = false
    }

    // A key change cancels the running effect, including its delay and request. Typing quickly
    // therefore fetches only once the text has rested for 300 ms.
    LaunchedEffect(group, period, search, version, slug) {
        // A cached page of this filter shows at once; the fresh one replaces it.
        val cached = cache[cacheKey(group.value, period, search)]
        // Without a snapshot, rows from the previous filter stay visible until replaced; the
        // skeleton shows only when the list is empty.
        if (cached != null) {
            items.value = cached.items; hasMore.value = cached.hasMore; total.intValue = cached.total
        } else {
            loading = true
        }
        // An empty search skips the debounce, so chip taps and version bumps fetch immediately.
        if (search.isNotEmpty()) delay(300)
        reload()
    }

    Column(Modifier.fillMaxSize().background(p.background)) {
        // The add button is passed only when the user holds the deal.manage permission.
        DocTopBar("Сделки", onBack, if (canCreate) ({ DocAddButton("Новая сделка", onCreate) }) else null)
        SearchField(search, { search = it }, "Номер или клиент", Modifier.padding(horizontal = 16.dp))
        // Chips are keyed by enum name, and valueOf maps the tapped key back to the entry.
        DocFilterChips(DealsGroup.entries.map { it.name to it.title }, group.name) { group = DealsGroup.valueOf(it) }
        DocFilterChips(DealsPeriod.entries.map { it.name to it.title }, period.name) { period = DealsPeriod.valueOf(it) }
        error?.let { ErrorBanner(it) }
        // refreshing is set before the coroutine starts, so the indicator appears at once. reload
        // catches its own failures, so the flag is reset after every attempt.
        RefreshableBox(refreshing, {
            refreshing = true
            scope.launch { reload(); refreshing = false }
        }, Modifier.fillMaxWidth().weight(1f)) {
            // Rows sharing the first ten characters of docDate form one day. groupBy keeps
            // first-seen order, so days follow the order in which the server returned the rows.
            val days = items.value.groupBy { it.docDate.take(10) }.map { (d, list) -> DealDay(d, list) }
            when {
                loading && items.value.isEmpty() -> LazyColumn(Modifier.padding(16.dp).glassCard()) {
                    // Four placeholder items fill a card while nothing is loaded yet.
                    repeat(4) { item(content = ComposableSingletonsDealsListScreenKt.dealRowSkeletonItem) }
                }
                // Also reached after a failed first load, under the error banner. The hint shows
                // only to users who may create deals.
                items.value.isEmpty() -> DocEmptyState(Icons.Outlined.Handshake, "Сделок нет", if (canCreate) "Новая сделка — кнопкой «+» вверху" else null)
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Day keys are unique because groupBy merges equal dates.
                    items(days, key = { it.date }) { day ->
                        Column {
                            androidx.compose.material3.Text(
                                DocDates.long(day.date), color = p.inkSoft,
                                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                            )
                            Column(Modifier.fillMaxWidth().glassCard()) {
                                day.items.forEachIndexed { i, row ->
                                    if (i > 0) DocDivider(leading = 64)
                                    // Opening from the list passes no seed, only the id.
                                    DealRowCard(row) { onOpen(OpenedDeal(row.docId, null)) }
                                }
                            }
                        }
                        // Reaching the last day asks for the next page.
                        if (day === days.last() && hasMore.value) {
                            // Keyed on the row count. When a page appends, the count changes and
                            // the effect runs again, provided the last day is still composed and
                            // hasMore holds. A failed page shows the banner and leaves the count
                            // unchanged.
                            LaunchedEffect(items.value.size) {
                                runCatching { loadDealsPage(container, cache, group.value, period, search, page, items, hasMore, total) }
                                    .onFailure { if (it is CancellationException) throw it; error = humanized(it) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Строка сделки: номер, клиент, сумма и состояние. */
@Composable
private fun DealRowCard(row: DealRow, onClick: () -> Unit) {
    // Tag tone indices follow docTone's order: delivered 2 is success, cancelled 3 is danger,
    // draft 0 is inkSoft and any other state 1 is warning. This matches dealStateColor's icon
    // tint. Empty numbers and customer names fall back to an id-based title and a placeholder.
    DocRow(
        icon = Icons.Outlined.Handshake,
        tint = dealStateColor(row.state),
        title = row.docNumber.ifEmpty { "Сделка #${row.docId}" },
        subtitle = row.customerName.ifEmpty { "Без клиента" },
        amount = moneyDisplay(row.total),
        tag = row.stateDisplay,
        tagToneIndex = when (row.state) { "delivered" -> 2; "cancelled" -> 3; "draft" -> 0; else -> 1 },
        onClick = onClick,
    )
}

/** Цвет состояния сделки. */
@Composable
internal fun dealStateColor(state: String) = Theme.palette.let { p ->
    when (state) {
        "delivered" -> p.success
        "cancelled" -> p.danger
        "draft" -> p.inkSoft
        else -> p.warning
    }
}
