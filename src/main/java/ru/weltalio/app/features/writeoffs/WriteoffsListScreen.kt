/*
 * Shows the write-off list for the current company and stacks the create, detail and product
 * screens over it. WriteoffsSection owns the navigation state and a refresh counter: the create
 * and detail screens bump the counter, and the list reloads when it changes. WriteoffsListScreen
 * loads page 1 whenever the filter, search or a reload trigger changes, showing the cached
 * snapshot for that filter and search first. Further pages are appended when the trailing list
 * item scrolls into view. Each successful load writes its items, next-page flag and page number
 * back to the per-company cache.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.documents.DocAddButton
import ru.weltalio.app.features.documents.DocDates
import ru.weltalio.app.features.documents.DocEmptyState
import ru.weltalio.app.features.documents.DocFilterChips
import ru.weltalio.app.features.documents.DocMonthHeader
import ru.weltalio.app.features.documents.DocRowCard
import ru.weltalio.app.features.documents.DocTopBar
import ru.weltalio.app.features.products.ProductDetailScreen
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.RefreshableBox
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.theme.Theme

// ── Списания: список и стек Список/Создание/Детали ───────────────────────

@Composable
fun WriteoffsSection(container: AppContainer, onBack: () -> Unit) {
    // Holds the id and the DTO the detail screen starts from; a new write-off opens straight from
    // the DTO that creation returned.
    var opened by remember { mutableStateOf<OpenedWriteoff?>(null) }
    var showCreate by remember { mutableStateOf(false) }
    var productIdOpen by remember { mutableStateOf<Int?>(null) }
    // Passed to the list as refresh. It is a key of the list's load effect, so each increment from
    // onChanged or onCreated reloads page 1.
    var refreshKey by remember { mutableIntStateOf(0) }

    // The product stack is outermost, then the detail stack, then the create stack, with the list
    // innermost; the detail screen opens a product through onLinesChanged.
    PushPop(target = productIdOpen, pushed = { pid ->
        ProductDetailScreen(container = container, productId = pid, onBack = { productIdOpen = null })
    }, onPop = { productIdOpen = null }) {
        PushPop(target = opened, pushed = { open ->
            WriteoffDetailScreen(container = container, writeoffId = open.id, dto = open.seed, onChanged = { refreshKey++ }, onLinesChanged = { productIdOpen = it }, onBack = { opened = null })
        }, onPop = { opened = null }) {
            // Turns the boolean flag into the nullable target PushPop takes: Unit when open, null
            // when closed.
            PushPop(target = if (showCreate) Unit else null, pushed = {
                WriteoffCreateScreen(container = container, onClose = { showCreate = false }, onCreated = { dto -> showCreate = false; refreshKey++; opened = OpenedWriteoff(dto.id, dto) })
            }, onPop = { showCreate = false }) {
                WriteoffsListScreen(container = container, refresh = refreshKey, onBack = onBack, onSelect = { opened = OpenedWriteoff(it.id, it) }, onCreate = { showCreate = true })
            }
        }
    }
}

@Composable
private fun WriteoffsListScreen(
    container: AppContainer,
    refresh: Int,
    onBack: () -> Unit,
    onSelect: (WriteoffDTO) -> Unit,
    onCreate: () -> Unit,
) {
    val palette = Theme.palette
    val haptics = rememberHaptics()
    val granted by container.authStore.granted.collectAsState()
    // Without this grant the cards are built with a null total.
    val analyticsAllowed = granted.contains("fin.sales_analytics")
    val canCreate = granted.contains("doc.writeoff")

    // Survives configuration changes, as does search. An empty string means all statuses and is
    // sent to the API as a null status.
    var status by rememberSaveable { mutableStateOf("draft") } // draft | posted | ""
    var search by rememberSaveable { mutableStateOf("") }
    // The list, paging and loading flags use plain remember, so after recreation they are rebuilt
    // from the cache and a fresh load.
    var items by remember { mutableStateOf<List<WriteoffDTO>>(emptyList()) }
    var page by remember { mutableIntStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var reloadToken by remember { mutableIntStateOf(0) }
    // Status of the rows currently shown. It decides whether a filter change without a cached
    // snapshot must clear the old rows.
    var loadedKey by remember { mutableStateOf("") }

    // The cache is chosen by the company slug read at this composition, so different companies do
    // not share snapshots.
    val cache = WriteoffsListCache.forTenant(container.tenantStore.companySlug.value)
    LaunchedEffect(status, search, refresh, reloadToken) {
        // Example: the draft filter with an empty search gives the key "draft|".
        val key = "$status|$search"
        val cached = cache[key]
        if (cached != null) {
            // The cached rows appear at once and stay visible while the fresh page 1 loads behind
            // the thin progress bar.
            items = cached.items; hasMore = cached.hasMore; page = cached.page; loadedKey = status; loading = true
        } else if (loadedKey != status) {
            // A new status with nothing cached drops the other filter's rows, so the full-screen
            // spinner shows instead of wrong rows.
            items = emptyList(); loading = true
        } else {
            // Same status and only the search changed: the old rows stay visible until the new
            // results arrive.
            loading = true
        }
        // Each keystroke restarts this effect and cancels the previous run during this wait, so
        // only a pause of 300 ms reaches the API.
        if (search.isNotEmpty()) delay(300)
        error = null
        try {
            // Always fetches page 1, so a reload resets paging even when a deeper snapshot was
            // shown.
            val r = WriteoffsApi.list(container.apiClient, page = 1, status = status.ifEmpty { null }, search = search)
            items = r.results; hasMore = r.next != null; page = 1; loadedKey = status
            cache[key] = WriteoffsListCache.Snapshot(items, hasMore, page)
        } catch (e: CancellationException) {
            // Cancellation from a restarted effect is rethrown, so it is neither reported as an
            // error nor allowed to clear the rows.
            throw e
        } catch (e: Exception) {
            error = e.humanized()
            // A failure keeps the cached rows when there were some. The list then stays on screen
            // and the error text is not shown, because ErrorState appears only when the list is
            // empty.
            if (cached == null) { items = emptyList(); hasMore = false }
        } finally {
            // Also ends a pull-to-refresh started by onRefresh.
            loading = false; refreshing = false
        }
    }

    suspend fun loadMore() {
        // Does nothing while page 1 is loading or another page is being fetched, so two pages
        // never overlap.
        if (!hasMore || loading || loadingMore) return
        loadingMore = true
        try {
            val next = page + 1
            // Records the filter and the exact list instance this request belongs to, for the
            // check after the suspension.
            val key = "$status|$search"; val shown = items
            val r = WriteoffsApi.list(container.apiClient, page = next, status = status.ifEmpty { null }, search = search)
            // The list was replaced meanwhile (filter switch or reload), so this page no longer fits it.
            if (key != "$status|$search" || items !== shown) return
            // Example: with page = 1 the request asks for page 2, and after appending page becomes
            // 2.
            items = items + r.results; page++; hasMore = r.next != null
            cache[status + "|" + search] = WriteoffsListCache.Snapshot(items, hasMore, page)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed page ends paging for this list until page 1 is loaded again.
            hasMore = false
        } finally {
            loadingMore = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(palette.background)) {
        // The add button appears only with the "doc.writeoff" grant.
        DocTopBar(title = "Списания", onBack = onBack, action = if (canCreate) ({
            DocAddButton(contentDescription = "Новое списание", onClick = { haptics.tap(); onCreate() })
        }) else null)

        SearchField(value = search, onValueChange = { search = it }, placeholder = "Номер или комментарий", modifier = Modifier.padding(horizontal = 16.dp))

        val chips = listOf("draft" to "Черновики", "posted" to "Проведённые", "" to "Все")
        DocFilterChips(chips, selected = status, onSelect = { status = it })

        // Shown only when rows are already on screen. An empty list gets the centred spinner
        // instead.
        if (loading && items.isNotEmpty()) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(2.dp),
                color = palette.accent, trackColor = Color.Transparent,
            )
        }

        RefreshableBox(
            refreshing = refreshing,
            onRefresh = { refreshing = true; reloadToken++ },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            val scroll = rememberScrollState()
            val scrollMod = Modifier.fillMaxSize().verticalScroll(scroll)
            // Branch order matters: spinner, then error, then empty state. Rows, even cached ones,
            // always win over an error.
            when {
                loading && items.isEmpty() -> Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = palette.accent)
                }
                // The error and empty states fill the box in a vertically scrollable column.
                error != null && items.isEmpty() -> Column(scrollMod) {
                    ErrorState(message = error!!, onRetry = { reloadToken++ })
                }
                items.isEmpty() && !loading -> Column(scrollMod) {
                    DocEmptyState(
                        icon = Icons.Default.LocalFireDepartment,
                        title = if (status == "draft") "Черновиков нет" else "Списаний не найдено",
                        hint = if (status == "draft" && canCreate) "Новое списание — кнопкой «+» вверху" else null,
                    )
                }
                else -> {
                    LazyColumn(
                        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Writeoffs grouped by month of the document date
                        val groups = DocDates.months(items) { it.document.docDate }
                        // Keyed by each month group's first component as DocDates.months returns
                        // it. LazyColumn requires these keys to be unique.
                        items(groups, key = { it.first }) { g ->
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                DocMonthHeader(g.first)
                                g.second.forEach { w ->
                                    DocRowCard(
                                        number = w.document.docNumber,
                                        status = if (w.document.status == "draft") "Черновик" else "Проведён",
                                        isDraft = w.document.status == "draft",
                                        total = if (analyticsAllowed) w.linesTotal else null,
                                        comment = w.document.comment.takeIf { it.isNotEmpty() },
                                        modifier = Modifier.clickable { onSelect(w) },
                                    )
                                }
                            }
                        }
                        item(key = "more") {
                            // This item is composed only when scrolled into view. Keying on
                            // the list starts one more load after each appended page or
                            // replaced list while it stays visible.
                            if (hasMore) LaunchedEffect(items) { loadMore() }
                            // The spinner below the last card is shown only while the next page is
                            // being fetched.
                            if (loadingMore) Column(Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(modifier = Modifier.padding(4.dp), color = palette.accent)
                            }
                        }
                    }
                }
            }
        }
    }
}
