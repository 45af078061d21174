/*
 * Loads one receipt, shows it, and lets the user post it or cancel its posting. The three suspend
 * helpers return nothing: they write results, errors and busy flags into MutableState holders that
 * the screen owns, and the screen redraws from those holders. The screen starts from the seed
 * passed in when the receipt was opened, reloads whenever the id or version changes, and builds
 * the header, digitization, lines and details from whatever detail holds. A 409 on posting can
 * open a confirmation dialog that launches posting again. Auth-store permissions decide whether
 * the posting actions and money amounts appear.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.documents.DocActionBar
import ru.weltalio.app.features.documents.DocDates
import ru.weltalio.app.features.documents.DocHeader
import ru.weltalio.app.features.documents.DocInfoCard
import ru.weltalio.app.features.documents.DocLinesCard
import ru.weltalio.app.features.documents.DocMenuAction
import ru.weltalio.app.features.documents.DocMoreMenu
import ru.weltalio.app.features.documents.DocSectionTitle
import ru.weltalio.app.features.documents.DocTopBar
import ru.weltalio.app.features.documents.docStatusIcon
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.RefreshableBox
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.Theme

/** Загружает приход в [detail]; ошибка — в [errorMessage] (пусто — без ошибки). */
internal suspend fun receiptDetailScreenLoad(
    container: AppContainer,
    receiptId: Int,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    detail: MutableState<ReceiptDetail?>,
    isRefreshing: MutableState<Boolean>,
) {
    // Both flags are cleared in finally, so a failed pull-to-refresh stops the spinner just as a
    // successful one does.
    isLoading.value = true
    try {
        // detail is replaced only on success; a failed load keeps the previous value, which may
        // still be the seed.
        detail.value = ReceiptsApi.detail(container.apiClient, receiptId)
        // An empty string is the no-error signal, so callers can test errorMessage for emptiness
        // to see whether this load succeeded.
        errorMessage.value = ""
    } catch (e: Exception) {
        errorMessage.value = humanized(e)
    } finally {
        isLoading.value = false
        isRefreshing.value = false
    }
}

/**
 * Проводит приход. Ответ 409 — сервер нашёл дубль: при [canForceDup] его текст уходит в
 * [dupMessage] (диалог подтверждения, затем проведение с [forceDup]); прочие ошибки — в
 * [actionError].
 */
internal suspend fun receiptDetailScreenPost(
    container: AppContainer,
    receiptId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    canForceDup: Boolean,
    isActing: MutableState<Boolean>,
    detail: MutableState<ReceiptDetail?>,
    dupMessage: MutableState<String?>,
    actionError: MutableState<String?>,
    forceDup: Boolean = false,
) {
    // All three are reset before the request, so text from an earlier attempt never outlives a new
    // one.
    isActing.value = true
    actionError.value = null
    dupMessage.value = null
    try {
        // The server answers with the updated receipt, which replaces detail at once, so the
        // status and the available actions follow it.
        detail.value = ReceiptsApi.postDoc(container.apiClient, receiptId, forceDup)
        haptics.success()
        // onChanged runs only after a successful post.
        onChanged()
    } catch (e: Exception) {
        haptics.error()
        // The duplicate path needs all three conditions. A first attempt with forceDup false that
        // gets 409 fills dupMessage. A forced attempt that gets 409 again lands in actionError, so
        // the dialog cannot loop.
        if (e is ApiError.Http && e.status == 409 && canForceDup && !forceDup) {
            // This fixed text is used when the 409 carries no server message.
            dupMessage.value = e.serverMessage ?: "Похожее поступление уже проведено."
        } else {
            actionError.value = StationRules.errorText(e)
        }
    } finally {
        // Clearing isActing in finally enables the menu and the action bar again after success or
        // failure.
        isActing.value = false
    }
}

/** Отменяет проведение прихода. */
internal suspend fun receiptDetailScreenUnpost(
    container: AppContainer,
    receiptId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    detail: MutableState<ReceiptDetail?>,
    actionError: MutableState<String?>,
) {
    // This follows the same pattern as posting but has no duplicate branch and leaves dupMessage
    // as it is.
    isActing.value = true
    actionError.value = null
    try {
        detail.value = ReceiptsApi.unpostDoc(container.apiClient, receiptId)
        haptics.success()
        onChanged()
    } catch (e: Exception) {
        haptics.error()
        actionError.value = StationRules.errorText(e)
    } finally {
        isActing.value = false
    }
}

/** Карточка прихода: шапка, оцифровка, состав, детали; проведение и отмена проведения. */
@Composable
internal fun ReceiptDetailScreen(
    container: AppContainer,
    opened: OpenedReceipt,
    version: Int,
    onChanged: () -> Unit,
    onStation: (ReceiptDetail) -> Unit,
    onBack: () -> Unit,
) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val id = opened.id
    // Keyed by id, so opening another receipt starts again from that receipt's seed. The holders
    // below are not keyed and carry over.
    val detail = remember(id) { mutableStateOf<ReceiptDetail?>(opened.seed) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf("") }
    val isRefreshing = remember { mutableStateOf(false) }
    val isActing = remember { mutableStateOf(false) }
    val dupMessage = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    // The granted set is collected as state, so the two permission checks below are recomputed
    // whenever it changes.
    val granted by container.authStore.granted.collectAsState()
    val canPost = remember(granted) { container.authStore.can("doc.receipt") }
    val showsTotals = remember(granted) { container.authStore.can("fin.sales_analytics") }
    // loaded stays false until a load for this id ends with no error. It controls the error screen
    // and the action bar.
    val loaded = remember(id) { mutableStateOf(false) }

    // Bumping version from outside forces a reload even when the id has not changed.
    LaunchedEffect(id, version) {
        receiptDetailLoadEffect(container, id, isLoading, errorMessage, detail, isRefreshing)
        loaded.value = errorMessage.value.isEmpty()
    }

    // If detail is null, the seed is shown in its place.
    val d = detail.value ?: opened.seed
    val doc = d.document
    val isDraft = doc.status == "draft"
    // The overflow menu exists only for posted receipts and users who may post. Its single action
    // is disabled while another action runs.
    val menu: (@Composable () -> Unit)? = if (canPost && doc.status == "posted") ({
        DocMoreMenu(
            listOf(DocMenuAction("Отменить проведение", Icons.AutoMirrored.Filled.Undo) {
                scope.launch { receiptDetailUnpostEffect(container, id, haptics, onChanged, isActing, detail, actionError) }
            }),
            enabled = !isActing.value,
        )
    }) else null

    Column(Modifier.fillMaxSize().background(p.background)) {
        DocTopBar(doc.docNumber.ifEmpty { "Поступление" }, onBack, menu)
        // isRefreshing is set before the launch and handed to the load so the load can clear it.
        RefreshableBox(isRefreshing.value, {
            isRefreshing.value = true
            scope.launch { receiptDetailRefreshLoadEffect(container, id, isLoading, errorMessage, detail, isRefreshing) }
        }, Modifier.fillMaxWidth().weight(1f)) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The full error state appears only before the first successful load. A later
                // failed refresh keeps the content visible and shows no error block.
                if (errorMessage.value.isNotEmpty() && !loaded.value) {
                    ErrorState(errorMessage.value) {
                        scope.launch {
                            receiptDetailRetryLoadEffect(container, id, isLoading, errorMessage, detail, isRefreshing)
                            // A retry that succeeds sets loaded, which hides this block and lets
                            // the action bar appear.
                            loaded.value = errorMessage.value.isEmpty()
                        }
                    }
                }
                DocHeader(
                    status = ReceiptStatus.label(doc.status),
                    statusIcon = docStatusIcon(doc.status),
                    statusTint = receiptStatusColor(doc.status),
                    dateText = DocDates.long(doc.docDate),
                    subtitle = "Поступление · ${receiptCategoryLabel(d.goodsCategory).lowercase()}",
                    amount = if (showsTotals) moneyDisplay(d.linesTotal) else null,
                    positions = DocDates.positions(doc.lines.size),
                )
                // The digitization card gets canPost along with the id.
                DigitizationCard(container, id, canPost)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DocSectionTitle("Состав · ${doc.lines.size}")
                    // When totals are hidden, each line gets an empty string instead of its
                    // amount.
                    DocLinesCard(
                        doc.lines,
                        lineTotalOf = { if (showsTotals) moneyDisplay(it.lineTotal) else "" },
                        total = if (showsTotals) moneyDisplay(d.linesTotal) else null,
                        emptyText = "В поступлении нет товаров",
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DocSectionTitle("Детали")
                    // Number, warehouse and supply always appear, even when empty. Donor,
                    // responsible user and comment are added only when they have text.
                    DocInfoCard(buildList {
                        add("Номер" to doc.docNumber)
                        add("Склад" to doc.warehouseName)
                        add("Поставка" to d.supplyName.orEmpty())
                        d.donorNumber?.takeIf { it.isNotEmpty() }?.let { add("Донор" to it) }
                        if (doc.responsibleUserName.isNotEmpty()) add("Ответственный" to doc.responsibleUserName)
                        if (doc.comment.isNotEmpty()) add("Комментарий" to doc.comment)
                    })
                }
                // Action errors appear at the bottom of the scrolling content, under the details.
                actionError.value?.let { Text(it, color = p.danger, fontSize = 13.sp) }
            }
        }
        // Posting is offered only for a draft that has loaded at least once and only to users who
        // may post.
        if (isDraft && canPost && loaded.value) {
            DocActionBar(
                primaryLabel = "Провести",
                primaryEnabled = doc.lines.isNotEmpty(),
                posting = isActing.value,
                secondaryLabel = "Приёмка",
                onSecondary = { onStation(d) },
            ) {
                scope.launch {
                    // canPost is passed where a canForceDup argument would go, so only users who
                    // may post can reach the duplicate dialog.
                    runReceiptDetailPost(container, id, haptics, onChanged, canPost, isActing, detail, dupMessage, actionError)
                }
            }
        }
    }

    // The dialog is shown while dupMessage is non-null. Cancel and an outside dismiss both clear
    // it, which closes the dialog.
    dupMessage.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { dupMessage.value = null },
            title = { Text("Возможный дубль", color = p.ink) },
            text = { Text(msg, color = p.ink) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { receiptDetailPostEffect(container, id, haptics, onChanged, canPost, isActing, detail, dupMessage, actionError) }
                }) { Text("Всё равно провести", color = p.accent) }
            },
            dismissButton = { TextButton(onClick = { dupMessage.value = null }) { Text("Отмена", color = p.inkSoft) } },
            containerColor = p.surface,
        )
    }
}
