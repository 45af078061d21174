/*
 * Shows one return document: it loads the return once per returnId, then renders its header, lines
 * and details, and lets a user with deal.manage post a draft. Remembered locals hold the state.
 * item is the loaded ReturnDTO, error holds the latest load or post failure, busy marks a post in
 * flight, and sheetOpen shows the refund-source sheet. Posting takes two steps. The action bar
 * only opens RefundSourceSheet, and its onSubmit calls ReturnsApi.post with the chosen source id.
 * The response replaces item, so the header, status and action bar recompose from the posted
 * document.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.receipts.ReceiptStatus
import ru.weltalio.app.features.receipts.receiptStatusColor
import ru.weltalio.app.ui.theme.Theme

/** Карточка возврата: шапка, строки и детали; для черновика с deal.manage — “Провести возврат”. */
@Composable
internal fun ReturnDetailScreen(
    container: AppContainer, returnId: Int,
    onItemClick: (Int) -> Unit = {}, // тач на позицию возврата
    onBack: () -> Unit,
) {
    val p = Theme.palette
    // This scope belongs to the composition, so a post still running is cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    // Collected as state, so the money figures and the action bar appear or disappear as soon as
    // grants change.
    val permissions by container.authStore.granted.collectAsState()
    var item by remember { mutableStateOf<ReturnDTO?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Load and post failures share this one slot.
    var error by remember { mutableStateOf<String?>(null) }
    var sheetOpen by remember { mutableStateOf(false) }

    LaunchedEffect(returnId) {
        // A failed load leaves item null and shows the error in place of the loading row. The
        // effect reruns only when returnId changes.
        runCatching { ReturnsApi.detail(container.apiClient, returnId) }
            .onSuccess { item = it }
            .onFailure { error = it.message ?: "Не удалось загрузить возврат" }
    }

    // A local copy is needed because the delegated var cannot be smart-cast after the null check.
    val r = item
    // деньги возврата — только с разрешением fin.sales_analytics
    val showMoney = permissions.contains("fin.sales_analytics")
    Column(Modifier.fillMaxSize().background(p.background)) {
        // The title stays "Возврат" until the document arrives.
        DocTopBar(r?.document?.docNumber ?: "Возврат", onBack)
        Column(
            Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            if (r == null) {
                val e = error
                // With no item, a null error means still loading and a non-null error means the
                // load failed.
                if (e == null) LoadingRow() else Text(e, color = p.danger, fontSize = 12.sp)
            } else {
                val st = r.document.status
                DocHeader(
                    status = ReceiptStatus.label(st),
                    statusIcon = docStatusIcon(st),
                    statusTint = receiptStatusColor(st),
                    dateText = DocDates.long(r.document.docDate),
                    subtitle = if (r.customerName.isEmpty()) "Возврат" else "Возврат · ${r.customerName}",
                    amount = if (showMoney) moneyDisplay(r.totalAmount) else null,
                    positions = DocDates.positions(r.document.lines.size),
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DocSectionTitle("Состав · ${r.document.lines.size}")
                    // итог возврата — только с fin.sales_analytics
                    DocLinesCard(
                        lines = r.document.lines, lineTotalOf = { if (showMoney) moneyDisplay(it.lineTotal) else "" },
                        total = if (showMoney) moneyDisplay(r.totalAmount) else null, onItemClick = onItemClick,
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DocSectionTitle("Детали")
                    DocInfoCard(buildList {
                        add("Номер" to r.document.docNumber)
                        add("Клиент" to r.customerName)
                        add("Сделка" to r.originDealNumber)
                        add("Склад" to r.document.warehouseName)
                        // Only the comment row is conditional; the other four rows are added even
                        // when their values are empty.
                        if (r.document.comment.isNotEmpty()) add("Комментарий" to r.document.comment)
                    })
                }
                // Once the return has loaded, a post failure appears below the details instead of
                // replacing the content.
                error?.let { Text(it, color = p.danger, fontSize = 12.sp) }
            }
        }
        // Requires the exact status "draft"; once a successful post returns a non-draft status,
        // this bar is no longer composed.
        if (r != null && r.document.status == "draft" &&
            permissions.contains("deal.manage")) {
            // Receives whether the return has any lines and the busy flag, and its primary action
            // only opens the sheet.
            DocActionBar("Провести возврат", r.document.lines.isNotEmpty(), busy,
                onPrimary = {
                    sheetOpen = true // открывает выбор, куда зачесть возврат
                })
        }
    }
    // This sits outside the Column, so the sheet is composed after, and over, the screen content.
    if (sheetOpen) {
        RefundSourceSheet(
            container = container,
            onDismiss = { sheetOpen = false },
            onSubmit = { sourceId ->
                sheetOpen = false
                scope.launch {
                    busy = true
                    // Clearing the error first keeps an earlier failure from showing while the new
                    // post runs.
                    error = null
                    runCatching { ReturnsApi.post(container.apiClient, returnId, sourceId) }
                        .onSuccess { item = it }
                        .onFailure { error = it.message }
                    // Reached after either outcome, so busy never stays set after a failed post.
                    busy = false
                }
            },
        )
    }
}
