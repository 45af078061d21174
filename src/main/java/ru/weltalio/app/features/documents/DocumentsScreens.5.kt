package ru.weltalio.app.features.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.theme.Theme

@Composable
private fun TransfersListScreen(container: AppContainer, onItemClick: (Int) -> Unit, onBack: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<TransferDTO>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(true) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Appends the next page; guarded by isLoading/hasMore so it can't double-fire.
    suspend fun loadMore() {
        if (isLoading || !hasMore) return
        isLoading = true
        // Trimmed so surrounding spaces do not change the query.
        runCatching { container.documents.transfers(page, search.trim()) }
            .onSuccess { result ->
                items = items + result
                // An empty page ends paging. On failure, page and hasMore stay unchanged, so the
                // same page is requested again on the next call.
                hasMore = result.isNotEmpty()
                page += 1
            }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
        isLoading = false
    }

    var reloadJob by remember { mutableStateOf<Job?>(null) }

    // Reload entrypoint for the search field: empties the list and re-fetches page 1.
    fun reload() {
        // Each keystroke cancels the previous reload so an older query's page cannot be appended
        // after a newer one's.
        reloadJob?.cancel()
        reloadJob = scope.launch {
            page = 1; hasMore = true; items = emptyList(); error = null
            // Loads started by the tail effect are not cancelled with reloadJob, and a cancelled load
            // leaves isLoading true; clearing it lets the loadMore below pass its guard.
            isLoading = false
            loadMore()
        }
    }

    // Initial load on first composition (`Unit` key = run once).
    LaunchedEffect(Unit) { reload() } // initial

    Column(Modifier.fillMaxSize().background(palette.background)) {
        DocTopBar("Перемещения", onBack)
        SearchField(search, { search = it; reload() }, "Номер или склад", Modifier.padding(horizontal = 16.dp))
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            val sections = DocDates.months(items) { it.document.docDate }
            // LazyColumn keys must be unique, so each month may appear only once in sections.
            items(sections, key = { it.first }) { (month, group) ->
                Column {
                    MonthLabel(month)
                    group.forEach { item ->
                        ObjectRow(
                            title = item.document.number, subtitle = "${item.document.docDate}  ${item.document.senderPointName} → ${item.document.receiverPointName}",
                            dateLabel = item.document.docDate, status = item.document.status,
                            onClick = { onItemClick(item.document.id) },
                        )
                    }
                }
            }
            // Footer: shows the last error and the loading state, and requests the next page when reached.
            item(key = "tail") {
                val message = error
                if (message != null) {
                    Text(message, color = palette.textSecondary)
                }
                if (hasMore && items.isNotEmpty()) {
                    // Keyed on items.size so the effect restarts after each appended page. The
                    // isNotEmpty check leaves the first fetch to reload().
                    LaunchedEffect(items.size) { loadMore() }
                }
                if (isLoading) CircularProgressIndicator(color = palette.accent)
            }
        }
    }
}
