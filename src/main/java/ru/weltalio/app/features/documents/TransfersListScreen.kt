/*
 * Shows the transfers list as month cards, with a search field and paging that loads more as the
 * end is reached. All list state lives in remembered MutableState holders owned by the screen.
 * These holders are passed by reference into the top-level loaders, so the screen, the tail item
 * and the reload job all read and write the same values. loadMore fetches the page held in page,
 * appends it and advances page. reload debounces typing, resets that state and starts again from
 * page 1. The query captured at the start of each loadMore lets a late answer for an older search
 * be dropped instead of mixing into the new list.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.ThemePalette

// ---------------------------------------------------------------------------
// Перечень перемещений: поиск, бесконечная лента.
// ---------------------------------------------------------------------------

@Composable
internal fun TransfersListScreen(container: AppContainer, onOpenTransfer: (Int) -> Unit, onBack: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    // Accumulated rows of all loaded pages, in server order; only loadMore appends to it and only
    // reload empties it.
    val transfers = remember { mutableStateOf<List<TransferDTO>>(emptyList()) }
    val search = remember { mutableStateOf("") }
    // Number of the next page to request, starting at 1; loadMore increments it after each
    // appended page.
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The pending debounced reload, kept so that the next keystroke can cancel it.
    val reloadJob = remember { mutableStateOf<Job?>(null) }
    // Loads page 1 once when the screen enters composition, while the search is still empty.
    LaunchedEffect(Unit) { container.loadMore(hasMore, isLoading, page, search, transfers, error) }
    val row = remember(onOpenTransfer) { TransfersListItemContent(onOpenTransfer) }
    Column(Modifier.fillMaxSize().background(palette.background)) {
        DocTopBar("Перемещения", onBack)
        SearchField(search.value, {
            search.value = it
            // The state is updated before reload, so the delayed load already reads the new text.
            reloadJob.reload(scope, container, isLoading, hasMore, page, transfers, search, error)
        }, "Номер или склад", Modifier.padding(horizontal = 16.dp))
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Recomputed on every change of transfers; the groups are keyed by their first
            // element, so each month value must appear only once.
            val groups = DocDates.months(transfers.value) { it.document.docDate }
            items(groups, key = { it.first }) { (month, list) -> DocMonthCard(month, list) { row(it) } }
            // A fixed key keeps the footer item, and the effect inside it, the same as the list
            // grows.
            item(key = "tail") { transfersListScreenItem(container, hasMore, transfers, isLoading, page, search, error, palette) }
        }
    }
}

/**
 * Every argument is shared state rather than a value, so concurrent callers see each other's
 * changes.
 */
internal suspend fun ru.weltalio.app.AppContainer.loadMore(
    hasMore: MutableState<Boolean>, isLoading: MutableState<Boolean>,
    page: MutableState<Int>, search: MutableState<String>,
    items: MutableState<List<TransferDTO>>, error: MutableState<String?>,
) {
    // Prevents a second concurrent fetch, and stops paging after the last page or after a failure.
    if (!hasMore.value || isLoading.value) return
    val query = search.value
    isLoading.value = true
    try {
        val res = TransfersApi.list(apiClient, page.value, query)
        // A response for a query that has since changed is dropped.
        if (search.value != query) return
        // Example: with page 2 and 20 rows, a reply of 20 results and a non-null next gives 40
        // rows, hasMore true and page 3.
        items.value = items.value + res.results
        hasMore.value = res.next != null
        page.value += 1
        error.value = null
    } catch (ce: CancellationException) {
        throw ce
    } catch (ex: Exception) {
        if (search.value != query) return
        error.value = ex.humanized()
        // After a failure paging stays off until reload sets hasMore back to true.
        hasMore.value = false
    } finally {
        // For a stale query isLoading is left set, because by then it belongs to the newer load
        // started by reload.
        if (search.value == query) isLoading.value = false
    }
}

/**
 * Footer of the list: it triggers the next page while rows exist and more remain, and shows the
 * loading row, the empty state and any error.
 */
@Composable
private fun LazyItemScope.transfersListScreenItem(
    container: AppContainer,
    hasMore: MutableState<Boolean>,
    items: MutableState<List<TransferDTO>>,
    isLoading: MutableState<Boolean>,
    page: MutableState<Int>,
    search: MutableState<String>,
    error: MutableState<String?>,
    palette: ru.weltalio.app.ui.theme.ThemePalette,
) {
    // The first page comes from reload; this effect only fetches further pages.
    if (hasMore.value && items.value.isNotEmpty()) {
        // Keyed on size, so each appended page triggers the next fetch.
        LaunchedEffect(items.value.size) { container.loadMore(hasMore, isLoading, page, search, items, error) }
    }
    when {
        // Loading is checked first, so the empty-state message does not flash during the first
        // fetch.
        isLoading.value -> LoadingRow()
        items.value.isEmpty() -> DocEmptyState(Icons.Default.SyncAlt, "Перемещений нет")
    }
    // An error is shown below whichever of these applies, including under rows already loaded.
    error.value?.let { Text(it, color = palette.danger, fontSize = 12.sp) }
}

/**
 * Restarts the list for the current search after a pause in typing; the receiver holds the job so
 * the next call can cancel it.
 */
private fun androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>.reload(
    scope: kotlinx.coroutines.CoroutineScope, container: AppContainer,
    isLoading: MutableState<Boolean>, hasMore: MutableState<Boolean>,
    page: MutableState<Int>, items: MutableState<List<TransferDTO>>,
    search: MutableState<String>, error: MutableState<String?>,
) {
    // Cancelling the pending job means only the last call within 300 ms restarts the list.
    this.value?.cancel()
    // scope is the screen's composition scope, so a pending reload ends when the screen leaves.
    this.value = scope.launch {
        // Debounce before restarting the list from the first page
        delay(300L)
        // isLoading is cleared so this loadMore is not skipped by a load still running from the
        // list item's effect, which cancelling this job does not stop.
        page.value = 1; hasMore.value = true; items.value = emptyList(); isLoading.value = false
        // With hasMore set to true and page set to 1, this call fetches the first page of the new
        // query.
        container.loadMore(hasMore, isLoading, page, search, items, error)
    }
}
