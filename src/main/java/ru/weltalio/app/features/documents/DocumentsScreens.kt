package ru.weltalio.app.features.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.theme.Theme

@Composable
private fun ReturnsListScreen(container: AppContainer, onOpen: (Int) -> Unit, onBack: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<ReturnDTO>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(true) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<String?>(null) }

    suspend fun loadMore() {
        // Skips the call while a request is running or after the last page, so taps and the
        // first-load effect cannot fetch the same page twice.
        if (isLoading || !hasMore) return
        isLoading = true
        // Page size is 40; page is 1-based and the current search text is sent with every page
        // request.
        runCatching { container.returnsRepository().list(page, 40, search) }
            .onSuccess { pageValue ->
                items = items + pageValue.items
                hasMore = pageValue.hasMore
                // Advanced only on success, so a failed page is requested again by the retry
                // button rather than skipped.
                page += 1
                error = null
            }
            .onFailure { error = it.message }
        isLoading = false
    }

    // Resets paging and starts loading the first page again.
    fun reload() {
        items = emptyList()
        page = 1
        hasMore = true
        selected = null
        scope.launch { loadMore() }
    }

    // The Unit key runs the first load once when the screen enters composition.
    LaunchedEffect(Unit) { loadMore() }
    val granted by container.authStore.granted.collectAsState()
    // Checked once here and passed to every month row.
    val hasSalesAnalytics = granted.contains("fin.sales_analytics")
    Column(Modifier.fillMaxSize().background(palette.background)) {
        DocTopBar("Возвраты", onBack)

        SearchField(
            query = search,
            onQueryChange = { value ->
                search = value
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

            // Rows are keyed by each group's first element, so those values must differ between
            // groups.
            val grouped = DocDates.months(items = items, docDate = { it.document.docDate })
            items(grouped, key = { it.first }) { ReturnsMonthItem(it, hasSalesAnalytics, onOpen) }

            item(key = "tail") {
                val tailScope = rememberCoroutineScope()
                val tailError = error
                // Order matters: an error wins over the loader and the button, and the empty state
                // needs both no items and no further pages.
                when {
                    tailError != null -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(tailError, style = BodyS, color = palette.accent, modifier = Modifier.fillMaxWidth())
                        AppButton("Повторить", { tailScope.launch { loadMore() } }, modifier = Modifier.fillMaxWidth(), style = AppButtonStyle.Secondary, isLoading = isLoading)
                    }
                    !hasMore && items.isEmpty() -> EmptyState("Нет возвратов", modifier = Modifier.fillMaxWidth())
                    isLoading -> AppLoader("Загрузка")
                    hasMore -> TextButton({ tailScope.launch { loadMore() } }, Modifier.fillMaxWidth()) {
                        Text("Показать еще", style = LabelB, color = palette.accent)
                    }
                }
            }
        }
    }
}
