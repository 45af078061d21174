/*
 * Shows a searchable, paged list of returns whose state lives in remembered MutableState holders
 * shared by a debounced reload and a footer trigger. Each reload cancels the previous job, waits
 * 300 ms, resets paging, then calls loadMoreReturns with those holders. The footer item asks for
 * further pages while more are expected.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.theme.LocalPalette

@Composable
fun ReturnsListScreen(
    container: AppContainer,
    onOpen: (String) -> Unit,
) {
    var items = remember { mutableStateOf(emptyList<ReturnDTO>()) }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val hasMore = remember { mutableStateOf(true) }
    val page = remember { mutableStateOf(1) }
    val search = remember { mutableStateOf("") }
    // Holds the pending reload so a newer query can cancel it.
    val job = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    // Debounces input, then restarts paging from the first page.
    fun reload() {
        // Typing "a" then "b" within 300 ms cancels the "a" job during its delay, so only one load
        // runs, for "ab".
        job.value?.cancel()
        job.value = scope.launch {
            kotlinx.coroutines.delay(300L)
            // The reset happens after the delay, so the old rows stay visible while the user is
            // still typing.
            page.value = 1
            hasMore.value = true
            items.value = emptyList()
            isLoading.value = false
            loadMoreReturns(container, hasMore, isLoading, page, search, items, error)
        }
    }
    // Runs the first reload once, on entering composition.
    LaunchedEffect(Unit) { reload() }
    val palette = LocalPalette.current
    DocListScreen(
        title = "Возвраты",
        query = search.value,
        count = items.value.size,
        onQuery = {
            search.value = it
            reload()
        },
        onReload = { reload() },
        searchHint = "поиск по названию / номеру",
    ) {
        items(items.value) { r ->
            DocRow(
                title = r.number.ifBlank { "Возврат #${r.id}" },
                subtitle = r.source.ifBlank { "—" },
                hot = false,
                onClick = { onOpen(r.id) },
            )
        }
        item {
            // Reaching the footer requests the next page.
            if (hasMore.value && items.value.isNotEmpty()) {
                // Keyed on the row count, so the effect restarts only after the list grows. A load
                // that adds no rows triggers no further request. An empty list never triggers it,
                // so the first page comes only from reload.
                LaunchedEffect(items.value.size) {
                    loadMoreReturns(container, hasMore, isLoading, page, search, items, error)
                }
            }
            if (isLoading.value) {
                LoadingRow()
            } else if (items.value.isEmpty()) {
                DocEmptyState(
                    Icons.AutoMirrored.Filled.Undo,
                    "Возвратов нет",
                    "Возврат оформляется из карточки выданной сделки",
                )
            }
            // The error shows under the footer whether or not rows are present.
            error.value?.let { err ->
                Text(err, color = palette.danger, fontSize = 12.sp)
            }
            Unit
        }
        Unit
    }
}
