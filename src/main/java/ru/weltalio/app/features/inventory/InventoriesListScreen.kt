/*
 * Renders the inventory section: a list of counting sessions filtered by status, grouped by month
 * and loaded page by page, plus screens to create a session and to open one. InventorySection
 * holds the navigation state and a reload counter. It passes the counter into the list, so
 * creating a session or changing one on its count screen makes the list fetch again. For the
 * selected status, the list first shows a snapshot from the current tenant's cache, then fetches
 * page 1 and writes the result back to the cache. Further pages are appended when the trailing
 * "more" item is composed, and small helpers map a session to its colour, icon, label and title.
 */
package ru.weltalio.app.features.inventory

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.QrCodeScanner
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.documents.DocAddButton
import ru.weltalio.app.features.documents.DocDates
import ru.weltalio.app.features.documents.DocEmptyState
import ru.weltalio.app.features.documents.DocFilterChips
import ru.weltalio.app.features.documents.DocMonthHeader
import ru.weltalio.app.features.documents.DocTopBar
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.RefreshableBox
import ru.weltalio.app.ui.theme.Theme

/** Цвет статуса сеанса инвентаризации. */
@Composable
fun inventoryStatusColor(status: String): Color {
    val p = Theme.palette
    // Only "completed" and "cancelled" have their own colours; any other value, including an
    // unknown one, gets the warning colour.
    return when (status) {
        "completed" -> p.success
        "cancelled" -> p.inkSoft
        else -> p.warning // in_progress
    }
}

/** Экран «Инвентаризация». Список сеансов + создание + открытие счёта. */
@Composable
fun InventorySection(container: AppContainer, onBack: () -> Unit) {
    // Создание открывает счёт сразу. null = в списке.
    var opened by remember { mutableStateOf<OpenedInventory?>(null) }
    // Drives the inner PushPop, which turns the flag into Unit or null.
    var createOpen by remember { mutableStateOf(false) }
    // Used as a LaunchedEffect key in the list, so each increment reruns its page-1 fetch.
    var reloadKey by remember { mutableIntStateOf(0) }

    // The count screen is the outer layer, so an opened session is pushed above both the create
    // screen and the list.
    PushPop(
        target = opened,
        onPop = { opened = null },
        pushed = { cur ->
            InventoryCountScreen(
                container = container,
                id = cur.id,
                seed = cur.seed,
                onChanged = { reloadKey++ },
                onBack = { opened = null },
            )
        },
    ) {
        // The create screen layer sits between the list and the count screen; after a successful
        // create, onCreated closes it, bumps reloadKey and opens the new session in a single step.
        PushPop(
            target = if (createOpen) Unit else null,
            onPop = { createOpen = false },
            pushed = {
                InventoryCreateScreen(
                    container = container,
                    onClose = { createOpen = false },
                    onCreated = { inv ->
                        createOpen = false
                        reloadKey++                 // список подхватит новый сеанс
                        opened = OpenedInventory(inv.id, inv)
                    },
                )
            },
        ) {
            // The base layer; it stays composed underneath, so its remembered state survives while
            // the pushed screens are on top.
            InventoriesListScreen(
                container = container,
                reloadKey = reloadKey,
                onBack = onBack,
                onOpen = { opened = OpenedInventory(it.id, it) },
                onCreate = { createOpen = true },
            )
        }
    }
}

@Composable
private fun InventoriesListScreen(
    container: AppContainer,
    reloadKey: Int,
    onBack: () -> Unit,
    onOpen: (InventoryDTO) -> Unit,
    onCreate: () -> Unit,
) {
    val p = Theme.palette
    val haptics = rememberHaptics()
    val granted by container.authStore.granted.collectAsState()
    // Gates both the add button in the top bar and the hint shown on the empty "in progress" list.
    val canInventory = "doc.inventory" in granted

    // Saveable so the chosen filter survives recreation; the other state here uses plain remember
    // and is rebuilt by the effect. The "" key means all statuses and is sent to the API as null.
    val status = rememberSaveable { mutableStateOf("in_progress") }   // по умолчанию — к чему вернуться
    val inventories = remember { mutableStateOf<List<InventoryDTO>>(emptyList()) }
    // The last page merged into the list; loadMore requests page + 1 and the effect resets it to
    // 1.
    val page = remember { mutableIntStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }        // pull-to-refresh
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // Bumped by pull-to-refresh and by the error retry, so the effect reruns without touching the
    // parent's reloadKey.
    val localReload = remember { mutableIntStateOf(0) }

    // Мгновенно из кеша тенанта при заходе и при смене фильтра, онлайн — в фоне.
    val cache = InventoriesListCache.forTenant(container.tenantStore.companySlug.value)
    // Tracks which filter the on-screen list belongs to, so that a cache miss after a filter
    // switch clears the old list instead of showing it under the new tab.
    val shownStatus = remember { mutableStateOf("") }            // чей кеш сейчас на экране

    // Changing any key cancels the running fetch and starts a new one. Before the fetch there are
    // three cases: a cache hit shows the snapshot, a miss on a new filter clears the list, and a
    // miss on the same filter keeps the current items. Each case sets isLoading.
    LaunchedEffect(status.value, reloadKey, localReload.intValue) {
        val snap = cache[status.value]
        if (snap != null) {
            inventories.value = snap.items
            hasMore.value = snap.hasMore
            page.intValue = snap.page
            shownStatus.value = status.value
            // With items present, isLoading only adds the thin bar above the list; the full
            // spinner needs an empty list.
            isLoading.value = true    // снимок есть — мигать не нужно
        } else if (shownStatus.value != status.value) {
            // Чужой кеш при смене фильтра — не показываем соседний список даже на миг
            inventories.value = emptyList()
            isLoading.value = true
        } else {
            isLoading.value = true
        }
        errorMsg.value = null
        try {
            // Always requests page 1. On success it replaces the list, resets the page counter and
            // overwrites that filter's cache snapshot.
            val res = InventoryApi.list(container.apiClient, page = 1, status = status.value.ifEmpty { null })
            inventories.value = res.results
            hasMore.value = res.next != null
            page.intValue = 1
            shownStatus.value = status.value
            cache.put(status.value, InventoriesListCache.Snapshot(res.results, hasMore.value, 1))
        } catch (ce: CancellationException) {
            // Rethrown so a fetch cancelled by a key change ends quietly instead of showing an
            // error.
            throw ce
        } catch (e: Exception) {
            errorMsg.value = e.humanized()
            // With a snapshot present, its items stay on screen; the error view only appears when
            // the list is empty.
            if (snap == null) {
                inventories.value = emptyList()
                hasMore.value = false
            }
        } finally {
            // Also stops the pull-to-refresh indicator, whether the fetch succeeded or failed.
            isLoading.value = false
            isRefreshing.value = false
        }
    }

    // Догрузка следующей страницы в конец списка.
    suspend fun loadMore() {
        // Skips the request when no pages remain, a page-1 fetch is running, or another append is
        // already in flight, so the same page is never requested twice.
        if (!hasMore.value || isLoading.value || loadingMore.value) return
        loadingMore.value = true
        try {
            val st = status.value.ifEmpty { null }
            // The list reference is captured before the request; reloads and appends assign new
            // list objects, so the identity check afterwards detects any replacement.
            val shown = inventories.value
            val res = InventoryApi.list(container.apiClient, page = page.intValue + 1, status = st)
            // The list was replaced meanwhile (filter switch or reload), so this page no longer fits it.
            if (st != status.value.ifEmpty { null } || inventories.value !== shown) return
            // For example, 20 loaded items plus a 20-item page 2 give 40 items and page 2; the
            // counter moves only after a page has been merged.
            inventories.value = inventories.value + res.results
            page.intValue += 1
            hasMore.value = res.next != null
            // Caches the whole merged list with its page number, so returning to this filter
            // restores every loaded page.
            cache[status.value] = InventoriesListCache.Snapshot(inventories.value, hasMore.value, page.intValue)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // A failed append stops automatic paging until the next reload brings back hasMore.
            hasMore.value = false
        } finally {
            loadingMore.value = false
        }
    }

    Column(Modifier.fillMaxSize().background(p.background)) {
        DocTopBar(
            title = "Инвентаризация",
            onBack = onBack,
            action = if (canInventory) ({
                // Shown only with the inventory permission; the tap gives haptic feedback and then
                // opens the create screen.
                DocAddButton(
                    contentDescription = "Новая инвентаризация",
                    onClick = {
                        haptics.tap()
                        onCreate()
                    },
                )
            }) else null,
        )

        // The first value is the status key the API filters by; "" selects all statuses.
        val tabs = listOf(
            "in_progress" to "В работе",
            "completed" to "Выполненные",
            "cancelled" to "Отменённые",
            "" to "Все",
        )
        DocFilterChips(
            filters = tabs,
            selected = status.value,
            onSelect = { status.value = it },
        )

        // Фоновое обновление на месте.
        if (isLoading.value && inventories.value.isNotEmpty()) {
            // A 2 dp bar over existing items marks a background refresh without hiding the list.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(2.dp),
                color = p.accent,
                trackColor = Color.Transparent,
            )
        }

        // The refresh sets isRefreshing itself and then bumps localReload; the effect's finally
        // block clears it again.
        RefreshableBox(
            refreshing = isRefreshing.value,
            onRefresh = {
                isRefreshing.value = true
                localReload.intValue++
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            val err = errorMsg.value
            // Makes the error and empty views scrollable so the pull gesture also works when there
            // is no list.
            val pullModifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            // Checked in order: spinner for a first load with nothing to show, then the error
            // view, then the empty view. A non-empty list always wins, even when an error is set.
            when {
                isLoading.value && inventories.value.isEmpty() -> {
                    Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = p.accent)
                    }
                }
                err != null && inventories.value.isEmpty() -> {
                    // Pull-to-refresh по корневому контейнеру.
                    Column(pullModifier) {
                        ErrorState(message = err, onRetry = { localReload.intValue++ })
                    }
                }
                inventories.value.isEmpty() && !isLoading.value -> {
                    Column(pullModifier) {
                        DocEmptyState(
                            icon = Icons.Default.Checklist,
                            title = when {
                                // The title is specific only for the default "in progress" tab;
                                // every other filter shares a generic message.
                                status.value == "in_progress" -> "Пересчётов в работе нет"
                                else -> "Инвентаризаций не найдено"
                            },
                            hint = if (status.value == "in_progress" && canInventory)
                                "Новый пересчёт — кнопкой «+» вверху" else null,
                        )
                    }
                }
                else -> {
                    LazyColumn(
                        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Sessions are grouped by their document date; the month label is the item
                        // key, so the labels must be unique within the list.
                        val groups = DocDates.months(inventories.value) { it.document.docDate }
                        items(groups, key = { it.first }) { group ->
                            val monthDocs = group.second
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                DocMonthHeader(group.first)
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Theme.palette.surface),
                                ) {
                                    // isFirst lets the row treat the first entry of each month
                                    // card differently.
                                    monthDocs.forEachIndexed { i, inv ->
                                        InventoryRow(
                                            inventory = inv,
                                            isFirst = i == 0,
                                            onClick = { onOpen(inv) },
                                        )
                                    }
                                }
                            }
                        }

                        // A fixed key keeps this footer separate from the month keys.
                        item("more") {
                            if (hasMore.value) {
                                // The "more" item is composed only when scrolled near the end.
                                // Keying on the list relaunches after each appended page or
                                // replaced list while more remain.
                                LaunchedEffect(inventories.value) {
                                    loadMore()
                                }
                            }
                            // Shown below the last month while an append is in flight.
                            if (loadingMore.value) {
                                Column(Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    CircularProgressIndicator(modifier = Modifier.padding(4.dp), color = p.accent)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Иконка, цвет и подпись исхода сеанса. */
@Composable
fun inventoryLook(inv: InventoryDTO): InventoryLook {
    val p = Theme.palette
    // "completed" and any unknown status share the else branch. A summary with missing or
    // unexpected items gives a discrepancy label, e.g. 2 missing and 0 unexpected give "−2 · +0".
    // A null or clean summary shows "Сошлось".
    return when (inv.document.status) {
        "in_progress" -> InventoryLook(Icons.Default.QrCodeScanner, p.warning, "В работе")
        "cancelled" -> InventoryLook(Icons.Default.Close, p.inkSoft, "Отменена")
        else -> {
            val summary = inv.summary
            if (summary != null && (summary.missingCount > 0 || summary.unexpectedCount > 0)) {
                InventoryLook(
                    Icons.Default.PriorityHigh,
                    p.brick,
                    "−${summary.missingCount} · +${summary.unexpectedCount}",
                )
            } else {
                InventoryLook(Icons.Default.Check, p.success, "Сошлось")
            }
        }
    }
}

/** Заголовок сеанса: весь склад, полки или тип. */
fun inventoryTitle(inv: InventoryDTO): String {
    // For "partial_warehouse", the shelf count picks the title: 0 gives the whole warehouse, 1
    // shows that shelf's name, and 5 gives "5 полок" via the plural helper. Other types use the
    // server's display text, or typeLabel when that text is empty.
    return if (inv.inventoryType == "partial_warehouse") {
        when (inv.shelves.size) {
            0 -> "Весь склад"
            1 -> "Полка ${inv.shelves[0]}"
            else -> "${inv.shelves.size} " +
                DocDates.plural(inv.shelves.size, "полка", "полки", "полок")
        }
    } else {
        inv.inventoryTypeDisplay.ifEmpty { InventoryApi.typeLabel(inv.inventoryType) }
    }
}
