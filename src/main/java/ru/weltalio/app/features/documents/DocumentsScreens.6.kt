package ru.weltalio.app.features.documents

import androidx.compose.foundation.lazy.LazyItemScope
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
import ru.weltalio.app.ui.theme.ThemePalette

// ---------------------------------------------------------------------------
// Перечень перемещений: поиск, бесконечная лента.
// ---------------------------------------------------------------------------

private suspend fun ru.weltalio.app.AppContainer.loadMore(
    hasMore: MutableState<Boolean>, isLoading: MutableState<Boolean>,
    page: MutableState<Int>, search: MutableState<String>,
    items: MutableState<List<TransferDTO>>, error: MutableState<String?>,
) {
    if (!hasMore.value || isLoading.value) return
    isLoading.value = true
    try {
        val res = TransfersApi.list(apiClient, page.value, search.value)
        items.value = items.value + res.results
        hasMore.value = res.next != null
        page.value += 1
        error.value = null
    } catch (ce: CancellationException) {
        throw ce
    } catch (ex: Exception) {
        error.value = ex.humanized()
        // After a failure paging stays off until reload sets hasMore back to true.
        hasMore.value = false
    } finally {
        isLoading.value = false
    }
}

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
        isLoading.value -> LoadingRow()
        items.value.isEmpty() -> DocEmptyState(Icons.Default.SyncAlt, "Перемещений нет")
    }
    error.value?.let { Text(it, color = palette.danger, fontSize = 12.sp) }
}

private fun androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>.reload(
    scope: kotlinx.coroutines.CoroutineScope, container: AppContainer,
    isLoading: MutableState<Boolean>, hasMore: MutableState<Boolean>,
    page: MutableState<Int>, items: MutableState<List<TransferDTO>>,
    search: MutableState<String>, error: MutableState<String?>,
) {
    // Cancelling the pending job means only the last call within 300 ms restarts the list.
    this.value?.cancel()
    this.value = scope.launch {
        // Debounce before restarting the list from the first page
        delay(300L)
        // isLoading is cleared so this loadMore is not skipped by a load still running from the
        // list item's effect, which cancelling this job does not stop.
        page.value = 1; hasMore.value = true; items.value = emptyList(); isLoading.value = false
        container.loadMore(hasMore, isLoading, page, search, items, error)
    }
}
