/*
 * Shows call history with an all/missed filter, search, "mark as seen" and recording playback. A
 * single effect keyed on the filter, search text and reloadTick fetches the list, and bumping
 * reloadTick forces a refetch after calls are marked seen. One CallRecordPlayer lives as long as
 * this composable and is released when it leaves the composition. Rows are drawn by CrmCallsItem,
 * which shares the loaded list and the player.
 */
package ru.weltalio.app.features.crm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.theme.Theme

/** История звонков: все / пропущенные, поиск, отметка «просмотрено», прослушивание записей. */
@Composable
fun CrmCallsList(container: AppContainer) {
    val p = Theme.palette
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built with the application context so it does not hold the activity; the DisposableEffect
    // below releases it when the screen leaves.
    val recordPlayer = remember { CallRecordPlayer(context.applicationContext, container.apiClient, scope) }
    DisposableEffect(recordPlayer) { onDispose { recordPlayer.release() } }

    // Either "all" or "missed"; only "missed" turns into the missed-only request flag.
    var filter by remember { mutableStateOf("all") }
    var search by remember { mutableStateOf("") }
    var calls by remember { mutableStateOf<List<CrmCall>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Counter whose only job is to restart the load effect.
    var reloadTick by remember { mutableIntStateOf(0) }

    // Each key change cancels the running effect, so while typing only a pause of 300 ms lets the
    // request go out; an empty search loads at once. The old list stays on screen while loading,
    // and error is cleared only on success.
    LaunchedEffect(filter, search, reloadTick) {
        // Typing settles before the request goes out.
        if (search.isNotEmpty()) delay(300)
        try {
            calls = CrmApi.calls(container.apiClient, filter == "missed", search).results
            error = null
        } catch (e: Exception) {
            error = e.humanized()
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SegmentBar(listOf("all" to "Все", "missed" to "Пропущенные"), filter, { filter = it })
            SearchField(search, { search = it }, "Телефон или имя")
            error?.let { ErrorBanner(it) }
        }
        val list = calls
        // Shown only when the loaded list has at least one unseen call; after marking,
        // reloadTick++ refetches so the seen flags come from the server.
        if (list != null && list.any { !it.seen }) {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            CrmApi.markCallsSeen(container.apiClient)
                            reloadTick++
                        } catch (e: Exception) {
                            error = e.humanized()
                        }
                    }
                }) { Text("Отметить просмотренными", color = p.accent) }
            }
        }
        when {
            // With no list and an error, nothing is drawn here; the banner above carries the
            // message.
            list == null -> if (error == null) LoadingBox()
            list.isEmpty() -> EmptyState(text = if (filter == "missed") "Пропущенных звонков нет" else "Звонков нет")
            else -> {
                // Rebuilt only when the list or the player changes.
                val item = remember(list, recordPlayer) { CrmCallsItem(list, recordPlayer) }
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        list.size,
                        key = CrmCallsItemKey({ it.id }, list),
                        contentType = CrmCallsContentType(CrmCallsNullKey, list),
                    ) { index -> with(item) { invoke(index) } }
                }
            }
        }
    }
}
