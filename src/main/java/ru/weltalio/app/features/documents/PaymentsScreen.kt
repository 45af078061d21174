/*
 * Shows the payments list, keeping every list, filter and paging value in remembered state holders
 * that are passed to helper functions. A period pick, a search edit, a kind segment change and a
 * pull-to-refresh all call choosePeriod with the period to use. setPeriod cancels any running
 * reload, resets paging to page 1 with an empty list, fetches the summary when totals are allowed,
 * and then requests the first page. loadMore appends the next page, and hasMore and isLoading stop
 * loads from overlapping or going past the last page.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.ui.components.RefreshableBox
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

// ============== PAYMENTS ============================================
// «Движение средств»: payments grouped by day, with search, kind and period filters, paging and,
// with totals allowed, the summary of the same filters.

private val KINDS = listOf("" to "Все", "income" to "Приход", "refund" to "Возврат", "expense" to "Расход")

/**
 * Public entry point that only forwards to the private list screen.
 */
@Composable
fun PaymentsSection(container: AppContainer, onBack: () -> Unit) {
    PaymentsListScreen(container, onBack)
}

@Composable
private fun PaymentsListScreen(container: AppContainer, onBack: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val granted by container.authStore.granted.collectAsState()
    // Totals depend on the granted set containing fin.sales_analytics. The set is collected as
    // state, so a change in permissions recomposes the screen.
    val showsTotals = "fin.sales_analytics" in granted
    val payments = remember { mutableStateOf<List<PaymentDTO>>(emptyList()) }
    val search = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf("") }
    val period = remember { mutableStateOf<PaymentsPeriod>(PaymentsPeriod.Month) }
    // Pages are 1-based. loadMore advances this only after a successful response.
    val page = remember { mutableIntStateOf(1) }
    // Stays true until a response has no next link or a load fails.
    val hasMore = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // An empty string means no error. Any other text is shown in the list footer.
    val error = remember { mutableStateOf("") }
    val summary = remember { mutableStateOf<PaymentsSummary?>(null) }
    // Holds the running reload so that setPeriod can cancel it before starting a new one.
    val reloadJob = remember { mutableStateOf<Job?>(null) }
    val listState = rememberLazyListState()
    // Keyed on showsTotals so the setter is rebuilt when the permission changes. The other
    // arguments are remembered holders whose identity does not change.
    val choosePeriod = remember(showsTotals) {
        PaymentsPeriodSetter(period, scope, reloadJob, page, hasMore, payments, isLoading, showsTotals,
            container, search, kind, error, summary, isRefreshing)
    }
    // A search or kind change reloads with the current period.
    LaunchedEffect(Unit) { choosePeriod(period.value) }
    // Reruns whenever the summary value changes, including when it becomes null.
    LaunchedEffect(summary.value) { scrollToTopIfSummaryShown(listState, summary) }
    var menuOpen by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(palette.background)) {
        DocTopBar("Движение средств", onBack, action = {
            Box {
                TextButton(onClick = { menuOpen = true }) { Text(period.value.chipTitle(), color = palette.accent) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    PaymentsPeriod.presets.forEach { p ->
                        DropdownMenuItem(text = { Text(p.menuTitle) }, onClick = { menuOpen = false; choosePeriod(p) })
                    }
                }
            }
        })
        // The text is stored before choosePeriod runs, so anything that reads search.value
        // afterwards sees the new value.
        SearchField(search.value, { search.value = it; choosePeriod(period.value) }, "Документ, касса, комментарий",
            Modifier.padding(horizontal = 16.dp))
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            SegmentBar(KINDS, kind.value, { kind.value = it; choosePeriod(period.value) })
        }
        // Only the true side is set here. setPeriod sets isRefreshing back to false once its
        // reload finishes.
        RefreshableBox(isRefreshing.value, { isRefreshing.value = true; choosePeriod(period.value) }, Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The summary card always comes first and uses a fixed key.
                summary.value?.let { s -> item(key = "summary") { PaymentsSummaryCard(s, period.value) } }
                // Days are regrouped from the whole accumulated list on each recomposition. Keying
                // by group key keeps earlier day items in place when a page is appended.
                items(PaymentDay.group(payments.value), key = { it.key }) { day ->
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        DocSectionTitle(day.title)
                        Column(Modifier.fillMaxWidth().glassCard()) { day.items.forEach { PaymentRow(it) } }
                    }
                }
                item(key = "tail") {
                    // Reaching the footer requests the next page; the first page comes from the reload.
                    if (hasMore.value && payments.value.isNotEmpty()) {
                        // Keyed on list size, so each appended page restarts the effect while the
                        // footer stays composed. For example, 20 items growing to 40 requests the
                        // next page.
                        LaunchedEffect(payments.value.size) {
                            loadMoreFromList(container, hasMore, isLoading, page, search, kind, period, payments, error)
                        }
                    }
                    when {
                        // The loading row takes precedence, so the empty state never shows during
                        // a load.
                        isLoading.value -> LoadingRow()
                        payments.value.isEmpty() -> DocEmptyState(Icons.Default.Payments, "Платежей нет", period.value.caption())
                    }
                    if (error.value.isNotEmpty()) Text(error.value, color = palette.danger, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun PaymentsSummaryCard(s: PaymentsSummary, period: PaymentsPeriod) {
    val p = Theme.palette
    Column(Modifier.fillMaxWidth().glassCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Итого ${period.caption()}", color = p.inkSoft, fontSize = 13.sp)
        Text(moneyDisplay(s.total), color = p.ink, fontFamily = AppFonts.serif, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Приход ${moneyDisplay(s.income)}", color = p.success, fontSize = 12.sp)
            Text("Возвраты ${moneyDisplay(s.refund)}", color = p.danger, fontSize = 12.sp)
            Text("Расход ${moneyDisplay(s.expense)}", color = p.warning, fontSize = 12.sp)
        }
        Text("Платежей: ${s.count}", color = p.inkSoft, fontSize = 12.sp)
    }
}

@Composable
private fun PaymentRow(pay: PaymentDTO) {
    val p = Theme.palette
    // Tint, arrow and sign depend only on isIncome. Every other payment shows a minus sign and the
    // danger tint.
    val tint = if (pay.isIncome) p.success else p.danger
    DocRow(
        icon = if (pay.isIncome) Icons.Default.ArrowDownward else Icons.Default.ArrowUpward,
        tint = tint,
        title = pay.documentNumber.ifEmpty { pay.comment.ifEmpty { "Платёж #${pay.id}" } },
        subtitle = listOf(PaymentDay.time(pay.paidAt), pay.sourceName, pay.managerName).filter { it.isNotEmpty() }.joinToString(" · "),
        amount = (if (pay.isIncome) "+" else "−") + moneyDisplay(pay.amount),
        tag = if (pay.isCancelled) "Отменён" else null,
        tagToneIndex = 3,
        onClick = {},
    )
}

/** Следующая страница платежей с текущими фильтрами. */
internal suspend fun loadMore(
    container: AppContainer,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    page: MutableIntState,
    search: MutableState<String>,
    kind: MutableState<String>,
    period: MutableState<PaymentsPeriod>,
    items: MutableState<List<PaymentDTO>>,
    error: MutableState<String>,
) {
    // Skips the call when paging has ended or a load is already running.
    if (!hasMore.value || isLoading.value) return
    isLoading.value = true
    try {
        // The current filter values are read at call time, so the request matches what the screen
        // shows.
        val res = PaymentsApi.list(container.apiClient, page.intValue, search.value, kind.value, period.value.cfDate())
        items.value = items.value + res.results
        // A null next link marks the last page.
        hasMore.value = res.next != null
        page.intValue += 1
        error.value = ""
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        error.value = e.humanized()
        // Stops footer-triggered retries after a failure until a reload sets hasMore back to true.
        hasMore.value = false
    } finally {
        // Runs on success, failure and cancellation alike.
        isLoading.value = false
    }
}

/** Stores the period and reloads page 1 with it, and the summary when totals are shown. */
internal fun setPeriod(
    periodState: MutableState<PaymentsPeriod>,
    scope: CoroutineScope,
    reloadJob: MutableState<Job?>,
    page: MutableIntState,
    hasMore: MutableState<Boolean>,
    items: MutableState<List<PaymentDTO>>,
    isLoading: MutableState<Boolean>,
    showsTotals: Boolean,
    container: AppContainer,
    search: MutableState<String>,
    kind: MutableState<String>,
    error: MutableState<String>,
    summary: MutableState<PaymentsSummary?>,
    isRefreshing: MutableState<Boolean>,
    period: PaymentsPeriod,
) {
    // Stored before launching, so the period chip updates immediately.
    periodState.value = period
    // Cancelling does not wait for the old job, which can still be finishing its work.
    reloadJob.value?.cancel()
    reloadJob.value = scope.launch {
        // isLoading is cleared explicitly because a cancelled load's finally block may not have
        // run yet. Without this, the new load would hit the guard and be skipped.
        page.intValue = 1; hasMore.value = true; items.value = emptyList(); isLoading.value = false
        if (showsTotals) {
            // A failed summary becomes null, which hides the card rather than showing an error.
            summary.value = runCatching {
                PaymentsApi.summary(container.apiClient, search.value, kind.value, period.cfDate())
            }.getOrNull()
        }
        // Passes periodState, which already holds the new period.
        loadMoreFromList(container, hasMore, isLoading, page, search, kind, periodState, items, error)
        // Reached only after the first page request returns, so the refresh indicator covers the
        // whole reload.
        isRefreshing.value = false
    }
}
