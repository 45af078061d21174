/*
 * Shows receipts page by page, grouped by month, filtered by a status tab and a search text, with
 * a count for each status. loadMore appends or replaces rows and saves a snapshot per filter in a
 * per-company cache. When the filter changes, the screen shows that cached snapshot at once,
 * before fresh data arrives. reload resets to the first page and fetches the counts, then rows.
 * When the last month group appears and more pages exist, the next page is requested. Opening a
 * row builds a partial detail from the row's fields as the seed for the detail screen.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import ru.weltalio.app.features.documents.DocEmptyState
import ru.weltalio.app.features.documents.DocFilterChips
import ru.weltalio.app.features.documents.DocRow
import ru.weltalio.app.features.documents.DocTopBar
import ru.weltalio.app.features.documents.docStatusIcon
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.RefreshableBox
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.theme.Theme

/** Подпись месяца группы приходов («Июль 2026»). */
fun receiptMonthTitle(key: String): String = DocDates.monthTitle(key)

/** Строка прихода: статус, номер и дата, поставка/донор/категория, сумма (если видна). */
@Composable
fun ReceiptRowCard(receipt: ReceiptRow, showTotal: Boolean, onClick: () -> Unit) {
    val d = receipt.document
    // Empty parts are dropped. With no supply name, the text becomes "date · donor · category".
    val sub = listOf(DocDates.short(d.docDate), receipt.supplyName, receipt.donorNumber, receiptCategoryLabel(receipt.goodsCategory))
        .filter { it.isNotEmpty() }.joinToString(" · ")
    DocRow(
        icon = docStatusIcon(d.status),
        tint = receiptStatusColor(d.status),
        title = d.docNumber.ifEmpty { "Поступление #${d.id}" },
        subtitle = sub,
        amount = if (showTotal) moneyDisplay(receipt.linesTotal) else null,
        tag = ReceiptStatus.label(d.status),
        tagToneIndex = when (d.status) { "posted" -> 2; "cancelled" -> 3; else -> 1 },
        onClick = onClick,
    )
}

/**
 * The search is trimmed, so "abc" and "abc " share one entry. The All tab has status "", so its
 * key is "|abc".
 */
private fun cacheKey(status: String, search: String) = "$status|${search.trim()}"

/**
 * Следующая страница списка (или первая при page = 1) по статусу и поиску; результат
 * запоминается в кэше компании под ключом «статус|поиск».
 */
internal suspend fun loadMore(
    container: AppContainer,
    listCache: MutableMap<String, ReceiptsListCache.Snapshot>,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    page: MutableIntState,
    status: MutableState<String>,
    search: MutableState<String>,
    items: MutableState<List<ReceiptRow>>,
) {
    // Page 1 counts as an initial load and sets isLoading. Later pages set isLoadingMore.
    val first = page.intValue == 1
    if (first) isLoading.value = true else isLoadingMore.value = true
    try {
        val res = ReceiptsApi.list(container.apiClient, page.intValue, 30, status.value, search.value)
        // The first page replaces the list and later pages are appended. A request asks for 30
        // rows.
        items.value = if (first) res.results else items.value + res.results
        // hasMore depends only on whether the response has a next link.
        hasMore.value = res.next != null
        // The page number advances only after a successful response, so a failure leaves the same
        // page to request again. The function has no catch, so errors reach the caller.
        page.intValue += 1
        // The snapshot is saved after the increment, so it holds the next page to load. After page
        // 1 it stores 2.
        listCache[cacheKey(status.value, search.value)] = ReceiptsListCache.Snapshot(items.value, hasMore.value, page.intValue)
    } finally {
        isLoading.value = false
        isLoadingMore.value = false
    }
}

/** Список приходов: вкладки статусов со счётчиками, поиск, страницы по 30 с группировкой по месяцам. */
@Composable
internal fun ReceiptsListScreen(
    container: AppContainer,
    version: Int,
    onOpen: (OpenedReceipt) -> Unit,
    onCreate: () -> Unit,
    onQuick: (ReceiptDetail) -> Unit,
    onBack: () -> Unit,
) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val slug by container.tenantStore.companySlug.collectAsState()
    // Each company slug gets its own cache. A null slug uses "".
    val cache = remember(slug) { ReceiptsListCache.forTenant(slug.orEmpty()) }
    // The list opens on the Drafts tab.
    val status = remember { mutableStateOf("draft") }
    val search = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<ReceiptRow>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    val counts = remember { mutableStateOf(ReceiptGroupCounts()) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    // Keyed on the granted set, so the screen follows the permissions once they arrive.
    val granted by container.authStore.granted.collectAsState()
    val showsTotals = remember(granted) { container.authStore.can("fin.sales_analytics") }
    val canCreate = remember(granted) { container.authStore.can("doc.receipt") }

    suspend fun reload() {
        // Resetting to page 1 makes the following load replace the list instead of appending to
        // it.
        page.intValue = 1
        runCatching {
            // Counts are fetched first. If they fail, no rows load, and the error goes to the
            // dialog.
            counts.value = ReceiptsApi.groupCounts(container.apiClient, search.value)
            receiptsListLoadMore(container, cache, hasMore, isLoading, isLoadingMore, page, status, search, items)
        }.onFailure { error.value = humanized(it) }
    }

    // A change to any key cancels the running effect and starts a new one.
    LaunchedEffect(status.value, search.value, version, slug) {
        // A cached page of this filter shows at once; the fresh one replaces it.
        cache[cacheKey(status.value, search.value)]?.let { s ->
            items.value = s.items; hasMore.value = s.hasMore
        }
        // Typing restarts the effect, so the delay collapses fast keystrokes. If "a" is followed
        // by "b" within 300 ms, only "ab" is requested. The cached snapshot is shown before the
        // wait.
        if (search.value.isNotEmpty()) delay(300)
        reload()
    }

    Column(Modifier.fillMaxSize().background(palette.background)) {
        DocTopBar("Поступления", onBack, if (canCreate) ({
            // Quick add: a used-goods receipt on the first warehouse, straight into intake.
            IconButton(onClick = {
                scope.launch {
                    // A successful quick create hands its detail to onQuick. On failure, the
                    // exception's own message is preferred.
                    runCatching { ReceiptsApi.createQuick(container.apiClient) }
                        .onSuccess(onQuick).onFailure { error.value = it.message ?: humanized(it) }
                }
            }) { Icon(Icons.Default.Bolt, "Быстрое добавление товара", tint = palette.accent) }
            DocAddButton("Новое поступление", onCreate)
        }) else null)
        SearchField(search.value, { search.value = it }, "Номер, поставка, донор", Modifier.padding(horizontal = 16.dp))
        val c = counts.value
        DocFilterChips(
            listOf(
                "draft" to "Черновики · ${c.draft}",
                "posted" to "Проведённые · ${c.posted}",
                "cancelled" to "Отменённые · ${c.cancelled}",
                "" to "Все · ${c.all}",
            ),
            status.value,
        ) { status.value = it }

        RefreshableBox(refreshing.value, {
            refreshing.value = true
            // reload catches its own failures, so refreshing is always cleared afterwards.
            scope.launch { reload(); refreshing.value = false }
        }, Modifier.fillMaxWidth().weight(1f)) {
            // Rows are grouped into months by document date, in whatever order the loaded list
            // has.
            val groups = DocDates.months(items.value) { it.document.docDate }
            when {
                // The spinner appears only when nothing is on screen. Cached rows stay visible
                // during a load.
                isLoading.value && items.value.isEmpty() -> LoadingBox()
                items.value.isEmpty() -> DocEmptyState(
                    Icons.Outlined.Inventory2,
                    "Поступлений нет",
                    if (canCreate) "Новое поступление — кнопкой «+» вверху" else null,
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    val content = ReceiptsListItemContent(groups, palette, showsTotals) { id ->
                        val row = items.value.first { it.id == id }
                        val d = row.document
                        // The seed uses only list-row fields. The detail screen shows it until its
                        // own load brings the full receipt.
                        onOpen(OpenedReceipt(id, ReceiptDetail(
                            document = ReceiptDocument(d.id, d.docNumber, d.docDate, d.status, warehouseName = d.warehouseName, comment = d.comment),
                            supplyName = row.supplyName, donorNumber = row.donorNumber, goodsCategory = row.goodsCategory,
                        )))
                    }
                    // Each month key is used as the item key, so groups keep their identity when
                    // more pages are appended.
                    itemsIndexed(groups, key = { _, g -> g.first }) { i, _ ->
                        content(this, i)
                        // Reaching the last month asks for the next page.
                        if (i == groups.lastIndex && hasMore.value) {
                            // Keyed on the list size, so the effect fires once per page. After an
                            // append, the size changes, and if the last group is still shown while
                            // hasMore is true, the next page is requested.
                            LaunchedEffect(items.value.size) {
                                runCatching {
                                    receiptsListLoadMore(container, cache, hasMore, isLoading, isLoadingMore, page, status, search, items)
                                }.onFailure { if (it is CancellationException) throw it; error.value = humanized(it) }
                            }
                        }
                    }
                }
            }
        }
    }

    // One dialog shows any list, count or quick-create error. OK or an outside dismiss clears it.
    error.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { error.value = null },
            title = errorDialogTitle,
            text = { Text(msg, color = palette.ink) },
            confirmButton = { TextButton(onClick = { error.value = null }, content = errorDialogOk) },
            containerColor = palette.surface,
        )
    }
}
