/*
 * Shows one write-off document, lets a permitted user change it, and keeps the screen in step with
 * the server. It starts from an optional prefilled dto, and fetches the detail when that is
 * missing or has no lines. All edits go through four private suspend helpers, which receive setter
 * lambdas so they can write back into this screen's remembered state. Those edits are adding
 * products, removing a line, posting and unposting. Each helper turns busy on around a network
 * call, replaces doc with the document the server returns, and calls onChanged. Failures land in
 * actionError, which opens an error dialog.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.documents.DocDates
import ru.weltalio.app.features.documents.DocMenuAction
import ru.weltalio.app.features.documents.DocActionBar
import ru.weltalio.app.features.documents.DocHeader
import ru.weltalio.app.features.documents.DocInfoCard
import ru.weltalio.app.features.documents.DocLinesCard
import ru.weltalio.app.features.documents.DocMoreMenu
import ru.weltalio.app.features.documents.DocSectionTitle
import ru.weltalio.app.features.documents.DocTopBar
import ru.weltalio.app.features.documents.docStatusIcon
import ru.weltalio.app.features.receipts.ReceiptStatus
import ru.weltalio.app.features.receipts.receiptStatusColor
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.RefreshableBox
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Renders the header, the lines and a details card inside a pull-to-refresh area. Below that sit
 * the draft action bar and three dialogs plus a product picker, each driven by its own remembered
 * flag.
 */
@Composable
fun WriteoffDetailScreen(
    container: AppContainer,
    writeoffId: Int,
    dto: WriteoffDTO? = null,
    onChanged: () -> Unit,
    onLinesChanged: (Int) -> Unit = {},
    onBack: () -> Unit,
) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val isMaster by container.authStore.granted.collectAsState()
    // Editing rights come only from whether the collected granted collection contains
    // "doc.writeoff". The same check gates the delete buttons, the action bar and the unpost menu.
    val canPost = "doc.writeoff" in isMaster

    // Seeded from dto only on first composition; after that only load and the helpers replace it.
    var doc by remember { mutableStateOf(dto) }
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var actionError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    var confirmPost by remember { mutableStateOf(false) }
    var confirmUnpost by remember { mutableStateOf(false) }

    // A load error is only shown when there is nothing to display yet
    suspend fun load() {
        // loadError is cleared first, so a retry from the error state shows the spinner rather
        // than the old message.
        isLoading = true; loadError = null
        // CancellationException is rethrown before the generic catch, so leaving the screen
        // cancels the request instead of reporting it as an error. If a refresh fails while a
        // document is already shown, the old document simply stays.
        try { doc = WriteoffsApi.detail(container.apiClient, writeoffId) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { if (doc == null) loadError = e.humanized() }
        finally { isLoading = false; isRefreshing = false }
    }

    LaunchedEffect(writeoffId) {
        // A prefilled dto with at least one line is trusted and no request is made. A dto whose
        // lines list is empty is fetched again, as is a missing dto. For example, a dto with 3
        // lines shows at once and is only refreshed by pull-to-refresh.
        if (doc == null || doc?.document?.lines?.isEmpty() == true) {
            load()
        }
    }

    val isDraft = doc?.document?.status == "draft"
    // Lines without a product are skipped. The resulting ids go to the picker as excludedIds.
    val productIds = doc?.document?.lines?.mapNotNull { it.product }?.toSet() ?: emptySet()
    // Without "fin.sales_analytics", the header amount and the lines total become null and unit
    // prices become empty strings.
    val showCost = "fin.sales_analytics" in isMaster

    Column(Modifier.fillMaxSize().background(palette.background)) {
        // The overflow menu exists only for a posted document and a user who can post. Its single
        // action just opens the unpost confirmation, and it is disabled while busy.
        val docMenu: (@Composable () -> Unit)? = if (doc?.document?.status == "posted" && canPost) {
            {
                DocMoreMenu(
                    actions = listOf(
                        DocMenuAction("Отменить проведение", Icons.AutoMirrored.Filled.Undo) {
                            confirmUnpost = true
                        },
                    ),
                    enabled = !busy,
                )
            }
        } else null
        // Falls back to the generic title when docNumber is null or empty.
        DocTopBar(doc?.document?.docNumber?.takeIf { it.isNotEmpty() } ?: "Списание", onBack, docMenu)

        // isRefreshing is set here and cleared in load's finally block, so the indicator stops on
        // success and on failure alike.
        RefreshableBox(isRefreshing, {
            isRefreshing = true
            scope.launch { load() }
        }, modifier = Modifier.fillMaxWidth().weight(1f)) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(16.dp).padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                doc?.let { d ->
                    val reason = d.reasonDisplay.ifEmpty { WriteoffsApi.reasonLabel(d.reason) }
                    DocHeader(
                        status = ReceiptStatus.label(d.document.status),
                        statusIcon = docStatusIcon(d.document.status),
                        statusTint = receiptStatusColor(d.document.status),
                        dateText = DocDates.long(d.document.docDate),
                        subtitle = "Списание · ${reason.lowercase()}",
                        amount = if (showCost) moneyDisplay(d.linesTotal) else null,
                        positions = DocDates.positions(d.document.lines.size),
                    )

                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        DocSectionTitle("Состав · ${d.document.lines.size}")
                        DocLinesCard(
                            d.document.lines,
                            { if (showCost) moneyDisplay(it.unitPrice) else "" },
                            if (showCost) moneyDisplay(d.linesTotal) else null,
                            "В списании нет товаров",
                            onLinesChanged,
                        ) { l ->
                            if (isDraft && canPost) {
                                // The round delete button appears per line only for a draft the
                                // user may edit. It is not clickable while another request is
                                // running.
                                Box(
                                    contentAlignment = Alignment.Center,
                                    modifier = Modifier.size(32.dp)
                                        .clip(CircleShape)
                                        .background(palette.danger.copy(alpha = 0.1f), CircleShape)
                                        .clickable(enabled = !busy) {
                                            // Removal runs in the screen scope, and the server's
                                            // returned document replaces the whole doc.
                                            scope.launch { removeLine(container, writeoffId, haptics, onChanged, { busy = it }, { d2 -> doc = d2 }, { actionError = it }, l.id) }
                                        },
                                ) { Icon(Icons.Outlined.Delete, "Убрать из списания", Modifier.size(16.dp), tint = palette.danger) }
                            }
                        }
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        DocSectionTitle("Детали")
                        DocInfoCard(buildList {
                            add("Номер" to d.document.docNumber)
                            add("Причина" to reason)
                            add("Склад" to d.document.warehouseName)
                            if (d.document.comment.isNotEmpty()) add("Комментарий" to d.document.comment)
                        })
                    }
                } ?: run {
                    // With no document there are three outcomes: a spinner while loading, else an
                    // error state whose retry calls load again, else nothing.
                    if (isLoading) Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = palette.accent)
                    }
                    else loadError?.let { err -> ErrorState(err) {
                        scope.launch { load() }
                    } }
                }
            }
        }

        val curDoc = doc
        // curDoc is a local snapshot so the smart cast to non-null works on the delegated state.
        // Posting is enabled only when the draft has at least one line.
        if (curDoc != null && canPost && isDraft) {
            DocActionBar(
                primaryLabel = "Провести",
                primaryEnabled = curDoc.document.lines.isNotEmpty(),
                posting = busy,
                secondaryLabel = "Товары",
                onSecondary = { showPicker = true },
                onPrimary = { confirmPost = true },
            )
        }

        // The flag is cleared before launching, so the dialog closes at once while the action bar
        // shows progress through busy.
        if (confirmPost) AlertDialog(
            onDismissRequest = { confirmPost = false },
            confirmButton = { TextButton(onClick = {
                confirmPost = false
                scope.launch { postWriteoff(container, writeoffId, haptics, onChanged, { busy = it }, { d2 -> doc = d2 }, { actionError = it }) }
            }) { Text("Провести", color = palette.danger, fontWeight = FontWeight.SemiBold) } },
            dismissButton = { TextButton(onClick = { confirmPost = false }) { Text("Отмена", color = palette.inkSoft) } },
            title = { Text("Провести списание?", color = palette.ink, fontFamily = AppFonts.serif) },
            text = { Text("Товары уйдут из «В продаже».", color = palette.inkSoft) },
            containerColor = palette.surface,
        )

        // Отмена проведения списания
        if (confirmUnpost) AlertDialog(
            onDismissRequest = { confirmUnpost = false },
            confirmButton = { TextButton(onClick = {
                confirmUnpost = false
                scope.launch { unpostWriteoff(container, writeoffId, haptics, onChanged, { busy = it }, { d2 -> doc = d2 }, { actionError = it }) }
            }) { Text("Отменить проведение", color = palette.brick, fontWeight = FontWeight.SemiBold) } },
            dismissButton = { TextButton(onClick = { confirmUnpost = false }) { Text("Не отменять", color = palette.inkSoft) } },
            title = { Text("Отменить проведение?", color = palette.ink, fontFamily = AppFonts.serif) },
            text = { Text("Товары вернутся в «В продаже».", color = palette.inkSoft) },
            containerColor = palette.surface,
        )

        // Any helper failure opens this dialog; either button or dismissal clears actionError.
        actionError?.let { err -> AlertDialog(
            onDismissRequest = { actionError = null },
            confirmButton = { TextButton(onClick = { actionError = null }) { Text("OK", color = palette.accent, fontWeight = FontWeight.SemiBold) } },
            title = { Text("Не получилось", color = palette.ink, fontFamily = AppFonts.serif) },
            text = { Text(err, color = palette.inkSoft) },
            containerColor = palette.surface,
        ) }

        // The sheet closes before the request starts. Chosen items are reduced to their ids for
        // addLines.
        if (showPicker) WriteoffProductPickerSheet(
            container = container,
            excludedIds = productIds,
            onDismiss = { showPicker = false },
            onPick = { chosen ->
                showPicker = false
                scope.launch { addProducts(container, writeoffId, haptics, onChanged, { busy = it }, { d2 -> doc = d2 }, { actionError = it }, chosen.map { it.id }) }
            },
        )
    }
}

/**
 * Adds the chosen products as lines in one request and then shows the updated document. It uses
 * success haptics on the way through and error haptics plus a readable message on failure.
 * setBusy(false) runs in finally, so the buttons come back even after an error.
 */
private suspend fun addProducts(container: AppContainer, writeoffId: Int, haptics: Haptics, onChanged: () -> Unit, setBusy: (Boolean) -> Unit, setDoc: (WriteoffDTO) -> Unit, setErr: (String) -> Unit, ids: List<Int>) {
    // An empty selection returns before busy is touched, so no request is sent and nothing
    // flickers.
    if (ids.isEmpty()) return
    setBusy(true)
    try {
        val updated = WriteoffsApi.addLines(container.apiClient, writeoffId, ids)
        setDoc(updated)
        haptics.success()
        onChanged()
    } catch (e: CancellationException) { throw e } catch (e: Exception) { haptics.error(); setErr(e.humanized()) }
    finally { setBusy(false) }
}

/**
 * Follows the same busy, replace-doc and onChanged pattern as addProducts, but gives a light tap
 * haptic instead of the success one.
 */
private suspend fun removeLine(container: AppContainer, writeoffId: Int, haptics: Haptics, onChanged: () -> Unit, setBusy: (Boolean) -> Unit, setDoc: (WriteoffDTO) -> Unit, setErr: (String) -> Unit, lineId: Int) {
    setBusy(true)
    try {
        val updated = WriteoffsApi.removeLine(container.apiClient, writeoffId, lineId)
        setDoc(updated)
        haptics.tap()
        onChanged()
    } catch (e: CancellationException) { throw e } catch (e: Exception) { haptics.error(); setErr(e.humanized()) }
    finally { setBusy(false) }
}

/**
 * Posts the draft. The returned document's new status hides the action bar and delete buttons and
 * shows the unpost menu on recomposition.
 */
private suspend fun postWriteoff(container: AppContainer, writeoffId: Int, haptics: Haptics, onChanged: () -> Unit, setBusy: (Boolean) -> Unit, setDoc: (WriteoffDTO) -> Unit, setErr: (String) -> Unit) {
    setBusy(true)
    try {
        val updated = WriteoffsApi.postDoc(container.apiClient, writeoffId)
        setDoc(updated)
        haptics.success()
        onChanged()
    } catch (e: CancellationException) { throw e } catch (e: Exception) { haptics.error(); setErr(e.humanized()) }
    finally { setBusy(false) }
}

/**
 * Reverses posting. A returned status of "draft" brings the editing controls back; cancellation
 * still propagates untouched.
 */
private suspend fun unpostWriteoff(container: AppContainer, writeoffId: Int, haptics: Haptics, onChanged: () -> Unit, setBusy: (Boolean) -> Unit, setDoc: (WriteoffDTO) -> Unit, setErr: (String) -> Unit) {
    setBusy(true)
    try {
        val updated = WriteoffsApi.unpostDoc(container.apiClient, writeoffId)
        setDoc(updated)
        haptics.success()
        onChanged()
    } catch (e: CancellationException) { throw e } catch (e: Exception) { haptics.error(); setErr(e.humanized()) }
    finally { setBusy(false) }
}
