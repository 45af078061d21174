/*
 * Shows a searchable list of returns grouped by month and adds further pages as the user scrolls.
 * The screen keeps the list, page number, more-pages flag, loading flag, error text and query in
 * remembered state holders, and passes them to startReturnsLoadMore on first composition, after
 * each debounced search and when the footer is composed. loadMoreReturns works on holders of the
 * same shape. It fetches the current page for the current query, appends the results and advances
 * the page. A load whose query no longer matches the search box drops its result.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.theme.Theme

@Composable
fun ReturnsListScreen(container: AppContainer, onOpen: (Int) -> Unit, onBack: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val returns = remember { mutableStateOf<List<ReturnDTO>>(emptyList()) }
    val search = remember { mutableStateOf("") }
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }

    // Debounces input, then restarts paging from the first page.
    fun reload() {
        // Cancelling the pending coroutine on every keystroke means only the latest query gets
        // past the 300 ms wait.
        job.value?.cancel()
        job.value = scope.launch {
            delay(300L)
            page.value = 1
            hasMore.value = true
            returns.value = emptyList()
            // This is cleared here because a load started under an older query skips its own reset
            // in the finally block, which would otherwise leave isLoading true and block the new
            // query.
            isLoading.value = false
            startReturnsLoadMore(container, hasMore, isLoading, page, search, returns, error)
        }
    }

    // The Unit key loads the first page once on entry rather than on every recomposition.
    LaunchedEffect(Unit) { startReturnsLoadMore(container, hasMore, isLoading, page, search, returns, error) }
    val granted by container.authStore.granted.collectAsState()
    val hasSalesAnalytics = granted.contains("fin.sales_analytics")
    Column(Modifier.fillMaxSize().background(palette.background)) {
        DocTopBar("Возвраты", onBack)

        SearchField(
            value = search.value,
            onValueChange = { value ->
                search.value = value
                reload()
            },
            placeholder = "Номер, сделка, клиент",
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {

            // Grouping is recomputed from the whole list on each recomposition, and the first
            // value of each group keys its lazy item, so sections keep their identity as pages are
            // appended.
            val grouped = DocDates.months(returns.value) { it.document.docDate }
            val month = ReturnsListItemContent(grouped, hasSalesAnalytics, onOpen)
            items(grouped.size, key = { grouped[it].first }) { month(this, it) }

            item(key = "tail") {
                // Reaching the footer requests the next page.
                if (hasMore.value && returns.value.isNotEmpty()) {
                    // Keying on the list size reruns the request only after a page has actually
                    // grown the list.
                    LaunchedEffect(returns.value.size) {
                        startReturnsLoadMore(container, hasMore, isLoading, page, search, returns, error)
                    }
                }
                // The spinner wins over the empty state, so an empty list during a load shows
                // loading rather than no returns.
                if (isLoading.value) {
                    LoadingRow()
                } else if (returns.value.isEmpty()) {
                    DocEmptyState(
                        Icons.AutoMirrored.Filled.Undo,
                        "Возвратов нет",
                        "Возврат оформляется из карточки выданной сделки",
                    )
                }
                error.value?.let { err ->
                    Text(err, color = palette.danger, fontSize = 12.sp)
                }
            }
        }
    }
}

internal suspend fun loadMoreReturns(
    container: AppContainer,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    page: MutableState<Int>,
    search: MutableState<String>,
    items: MutableState<List<ReturnDTO>>,
    error: MutableState<String?>,
) {
    // This guard stops overlapping requests when the footer effect and a reload fire together.
    if (!hasMore.value || isLoading.value) {
        return Unit
    }
    // The query is captured so the result can be compared with the search box after the network
    // call suspends.
    val q = search.value
    isLoading.value = true
    try {
        val p = page.value
        val result = ReturnsApi.list(
            container.apiClient, p, q,
        )
        // The query changed while this page was loading; the reload that follows owns the list.
        if (search.value != q) return Unit
        items.value = items.value + result.results
        // A null next link marks the last page. For example, a response on page 3 with next = null
        // stops the footer from asking for page 4.
        hasMore.value = result.next != null
        page.value = page.value + 1
        error.value = null
    } catch (c: CancellationException) {
        // Cancellation is rethrown so a superseded load ends quietly instead of being shown as an
        // error.
        throw c
    } catch (e: Exception) {
        if (search.value != q) return Unit
        error.value = e.humanized()
        // Paging stops after an error so the footer does not retry in a loop, and a new search
        // sets hasMore back to true.
        hasMore.value = false
    } finally {
        if (search.value == q) isLoading.value = false
    }
    return Unit
}
