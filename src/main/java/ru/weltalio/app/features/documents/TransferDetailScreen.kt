/*
 * Shows one stock transfer. On entry it fetches the transfer by id, then renders its header,
 * from/to route, stage track, lines and details, showing an error text or a loading row until data
 * arrives. Three remembered states (item, busy, error) are created here and handed to small
 * top-level helpers that read or write them. The forward step from the action bar and the cancel
 * from the menu both go through transferTransition, which marks busy, clears the error, and calls
 * the API in the screen's scope. The menu and the action bar need the "doc.transfer" grant.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

// This file holds the transfer detail screen, which loads a transfer, shows its route, stages,
// lines and info, and offers the step and cancel actions.
// ==================== TRANSFER ====================

@Composable
internal fun TransferDetailScreen(
    container: AppContainer, transferId: Int,
    onItemClick: (Int) -> Unit = {}, onBack: () -> Unit,
) {
    val c = Theme.palette
    val scope = rememberCoroutineScope()
    // The grant set is collected as state, so a change in grants recomposes and shows or hides the
    // menu and the action bar.
    val canTransfer = "doc.transfer" in grantedPermissions(container.authStore.granted.collectAsState())
    val item = remember { mutableStateOf<TransferDTO?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on transferId, so a new id cancels and restarts the fetch. The previous transfer stays
    // shown until the new result is stored.
    LaunchedEffect(transferId) {
        // Any failure of the request becomes null instead of an exception, and its message goes
        // to the error state.
        val r = runCatching { TransfersApi.detail(container.apiClient, transferId) }
        // On failure getOrNull is null, so the item is reset and the body falls back to the error
        // text. On success exceptionOrNull is null, so the next line clears any old error.
        storeTransferItem(item, r.getOrNull())
        error.value = r.exceptionOrNull()?.humanized()
    }

    val cancelOpen = remember { mutableStateOf(false) }

    val t = transferItemOf(item)
    // Until the transfer loads, the top bar shows the fixed label instead of a document number.
    val displayNumber = t?.document?.docNumber ?: "Перемещение"
    // The cancel menu needs a loaded transfer, the grant, and a state other than "completed" or
    // "cancelled". The menu is disabled while a transition is running.
    val menuSlot: (@Composable () -> Unit)? = if (t != null && canTransfer && t.state != "completed" && t.state != "cancelled") {
        {
            DocMoreMenu(
                actions = listOf(DocMenuAction("Отменить перемещение", Icons.Default.Close, run = { setFlag(cancelOpen, true) })),
                enabled = !isBusy(busy),
            )
        }
    } else null

    Column(modifier = Modifier.fillMaxSize().background(c.background)) {
        DocTopBar(title = displayNumber, onBack = onBack, action = menuSlot)
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // This shadows the outer t but reads the same state, so both always agree within one
            // composition.
            val t = transferItemOf(item)
            if (t == null) {
                val e = readError(error)
                // With no item, an error replaces the loading row. A failed first load therefore
                // never shows the spinner again unless transferId changes.
                if (e != null) Text(e, color = c.danger, fontSize = 12.sp) else LoadingRow()
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // If stateDisplay is empty, the raw state code is shown as the status text.
                    DocHeader(
                        status = t.stateDisplay.ifEmpty { t.state }, statusIcon = transferStateIcon(t.state),
                        statusTint = transferStateColor(t.state),
                        dateText = DocDates.long(t.document.docDate),
                        subtitle = "Перемещение",
                        positions = DocDates.positions(t.document.lines.size),
                    )
                    // маршрут
                    Column(modifier = Modifier.fillMaxWidth().glassCard().padding(vertical = 4.dp)) {
                        // Empty warehouse names show a dash, so both route points always render.
                        TransferRoutePoint("Откуда", t.fromWarehouseName.ifEmpty { "—" }, last = false)
                        TransferRoutePoint("Куда", t.toWarehouseName.ifEmpty { "—" }, last = true)
                    }
                }
                // пошаговый статус — не показывается для отменённого перемещения
                if (t.state != "cancelled") TransferStageTrack(t.state)
                // строки
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DocSectionTitle("Состав · ${t.document.lines.size}")
                    DocLinesCard(t.document.lines, onItemClick = onItemClick)
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DocSectionTitle("Детали")
                    // The number row is always present. Courier and comment rows are added only
                    // when non-empty, so the card has one to three rows.
                    val d = buildList {
                        add("Номер" to t.document.docNumber)
                        if (t.courierInfo.isNotEmpty()) add("Курьер" to t.courierInfo)
                        if (t.document.comment.isNotEmpty()) add("Комментарий" to t.document.comment)
                    }
                    DocInfoCard(d)
                }
                // The error text also sits inside the loaded branch, below the transfer details.
                readError(error)?.let { Text(it, color = c.danger, fontSize = 12.sp) }
            }
        }
        // The bar appears only when TransfersApi.nextStep returns a (step, label) pair for the
        // current state. A null result leaves the screen without a primary action.
        if (t != null && canTransfer) {
            TransfersApi.nextStep(t.state)?.let { (step, label) ->
                val stepBusy = isBusy(busy)
                // Keyed on step, so after a transition changes the state, the click handler sends
                // the new step rather than the old one.
                val onStep = remember(scope, container, transferId, step) {
                    { runTransferStep(step, scope, busy, container, transferId, item, error) }
                }
                DocActionBar(
                    primaryLabel = label,
                    posting = stepBusy,
                    onPrimary = onStep,
                )
            }
        }
    }

    // The dialog flag is separate from busy. Confirming closes the dialog first, then starts the
    // cancel transition.
    if (isCancelDialogOpen(cancelOpen)) {
        val onDismiss = remember { { setFlag(cancelOpen, false) } }
        AlertDialog(onDismissRequest = onDismiss,
            title = { Text("Отменить перемещение?", color = c.ink, fontFamily = AppFonts.serif) },
            confirmButton = {
                val onConfirm = remember(scope, container, transferId) {
                    {
                        setFlag(cancelOpen, false)
                        transferTransition(scope, busy, container, transferId, item, error, "cancel")
                    }
                }
                TextButton(onClick = onConfirm) { Text("Отменить перемещение", color = c.brick, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = { TextButton(onClick = { setFlag(cancelOpen, false) }) { Text("Назад", color = c.inkSoft) } },
            containerColor = c.surface)
    }
}

/**
 * These accessors only read or write the state value. Reads made during composition still
 * subscribe the screen to recomposition.
 */
private fun grantedPermissions(state: State<Set<String>>): Set<String> = state.value
private fun transferItemOf(state: MutableState<TransferDTO?>): TransferDTO? = state.value
private fun storeTransferItem(state: MutableState<TransferDTO?>, item: TransferDTO?) { state.value = item }
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
private fun readError(state: MutableState<String?>): String? = state.value
private fun isCancelDialogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun runTransferStep(
    step: String, scope: CoroutineScope, busy: MutableState<Boolean>, container: AppContainer,
    transferId: Int, item: MutableState<TransferDTO?>, error: MutableState<String?>,
) = transferTransition(scope, busy, container, transferId, item, error, step)

/**
 * busy is set and the error cleared synchronously, before the coroutine starts, so the action bar
 * shows posting and the menu disables on the next frame. On success, the returned transfer
 * replaces the item, and status, stage track, menu and next step are all recomputed from it. On
 * failure, the item is left unchanged and only the humanized message is stored.
 */
private fun transferTransition(
    scope: CoroutineScope, busy: MutableState<Boolean>, container: AppContainer, transferId: Int,
    item: MutableState<TransferDTO?>, error: MutableState<String?>, action: String,
) {
    busy.value = true
    error.value = null
    scope.launch {
        runCatching { TransfersApi.transition(container.apiClient, transferId, action) }
            .onSuccess { item.value = it }
            .onFailure { error.value = it.humanized() }
        // runCatching does not rethrow, so busy is reset after both success and failure.
        busy.value = false
    }
}
