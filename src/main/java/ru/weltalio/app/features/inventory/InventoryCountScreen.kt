package ru.weltalio.app.features.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.documents.DocDates
import ru.weltalio.app.features.documents.DocDivider
import ru.weltalio.app.features.documents.DocInfoCard
import ru.weltalio.app.features.documents.DocRow
import ru.weltalio.app.features.documents.DocSectionTitle
import ru.weltalio.app.features.documents.DocTopBar
import ru.weltalio.app.features.products.BarcodeLookupApi
import ru.weltalio.app.features.scanner.ScannerSheet
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.Theme

/** Shelf that the products not found by a count are moved to. */
private const val LOST_SHELF = "LOST"

/** Строка сеанса в списке: исход, заголовок и «номер · дата · склад». */
@Composable
fun InventoryRow(inventory: InventoryDTO, isFirst: Boolean, onClick: () -> Unit) {
    val look = inventoryLook(inventory)
    val sub = listOf(inventory.document.docNumber, DocDates.short(inventory.document.docDate), inventory.document.warehouseName)
        .filter { it.isNotEmpty() }.joinToString(" · ")
    if (!isFirst) DocDivider(leading = 64)
    DocRow(icon = look.icon, tint = look.color, title = inventoryTitle(inventory), subtitle = sub, amount = look.result, onClick = onClick)
}

/** Счёт: сканирование товаров, прогресс, отмена скана, завершение или отмена сеанса. */
@Composable
fun InventoryCountScreen(container: AppContainer, id: Int, seed: InventoryDTO, onChanged: () -> Unit, onBack: () -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val inv = remember { mutableStateOf<InventoryDTO?>(seed) }
    val progress = remember { mutableStateOf<InventoryProgress?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isActing = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf("") }
    val lastScan = remember { mutableStateOf<Pair<String, InventoryProductBrief?>?>(null) }
    val removingProduct = remember { mutableStateOf<Int?>(null) }
    val lostBusy = remember { mutableStateOf(false) }
    val lostDone = remember { mutableStateOf("") }
    val scanning = remember { mutableStateOf(false) }
    val manualOpen = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<String?>(null) } // complete | cancel

    LaunchedEffect(id) { loadInventory(container, id, isLoading, errorMessage, inv, progress, isRefreshing) }

    val doc = inv.value ?: seed
    val inProgress = doc.document.status == "in_progress"
    Column(Modifier.fillMaxSize().background(p.background)) {
        DocTopBar(title = "Инвентаризация ${doc.document.docNumber}", onBack = onBack)
        val err = errorMessage.value
        if (err != null && progress.value == null) {
            ErrorState(message = err, onRetry = { scope.launch { refreshInventory(container, id, isLoading, errorMessage, inv, progress, isRefreshing) } })
            return@Column
        }
        if (isLoading.value && progress.value == null) { LoadingBox(Modifier.fillMaxWidth().padding(24.dp)); return@Column }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val pr = progress.value ?: InventoryProgress()
            Column(Modifier.fillMaxWidth().glassCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${inventoryTitle(doc)} · ${InventoryApi.statusLabel(doc.document.status)}", color = p.inkSoft, fontSize = 13.sp)
                Text("Посчитано ${pr.counted} из ${pr.expectedTotal}", color = p.ink, fontSize = 18.sp)
                LinearProgressIndicator(
                    progress = { if (pr.expectedTotal == 0) 0f else pr.counted.toFloat() / pr.expectedTotal },
                    modifier = Modifier.fillMaxWidth(), color = p.accent,
                )
                Text("Не найдено: ${pr.missingCount} · Лишние: ${pr.unexpectedCount}", color = p.inkSoft, fontSize = 13.sp)
            }
            lastScan.value?.let { (code, brief) ->
                Text(brief?.let { "Последний: ${it.productNumber} ${it.name}" } ?: "Не найден код $code", color = p.ink, fontSize = 14.sp)
            }
            if (actionError.value.isNotEmpty()) Text(actionError.value, color = p.danger, fontSize = 13.sp)
            if (lostDone.value.isNotEmpty()) Text(lostDone.value, color = p.success, fontSize = 13.sp)
            if (inProgress) {
                PrimaryButton("Сканировать", icon = Icons.Default.QrCodeScanner, onClick = { actionError.value = ""; scanning.value = true })
            }
            if (pr.recent.isNotEmpty()) {
                DocSectionTitle("Посчитанные")
                BriefCard(pr.recent, if (inProgress) removingProduct.value else -1, if (inProgress) ({ item ->
                    scope.launch { unscanProduct(container, id, item, removingProduct, actionError, progress) }
                }) else null)
            }
            if (pr.unexpectedItems.isNotEmpty()) {
                DocSectionTitle("Лишние")
                BriefCard(pr.unexpectedItems, -1, null)
            }
            doc.document.comment.takeIf { it.isNotEmpty() }?.let { DocInfoCard(listOf("Комментарий" to it)) }
            if (inProgress) {
                PrimaryButton("Завершить", enabled = !isActing.value, loading = isActing.value, onClick = { confirm.value = "complete" })
                TextButton(onClick = { confirm.value = "cancel" }, enabled = !isActing.value) { Text("Отменить инвентаризацию", color = p.danger) }
            } else if (doc.document.status == "completed" && pr.missingCount > 0 && lostDone.value.isEmpty()) {
                PrimaryButton("Перенести недостающие на полку $LOST_SHELF", enabled = !lostBusy.value, loading = lostBusy.value, onClick = {
                    scope.launch {
                        moveMissingToLost(container, id, haptics, onChanged, lostBusy, lostDone, isLoading, errorMessage, inv, progress, isRefreshing, actionError)
                    }
                })
            }
        }
    }

    if (scanning.value) {
        ScannerSheet(
            container = container,
            onDismiss = { scanning.value = false },
            onManualInput = { scanning.value = false; manualOpen.value = true },
            continuous = true,
            message = lastScan.value?.second?.let { "${it.productNumber} · ${progress.value?.counted ?: 0}" },
            onCode = { code -> scope.launch { onScanCode(code, container, haptics, id, actionError, lastScan, progress) } },
        )
    }
    if (manualOpen.value) {
        val text = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { manualOpen.value = false },
            title = { Text("Код товара") },
            text = { OutlinedTextField(text.value, { text.value = it }, singleLine = true, label = { Text("Код") }) },
            confirmButton = {
                TextButton(onClick = {
                    manualOpen.value = false
                    scope.launch { HandleScanTask(text.value, container, haptics, id, actionError, lastScan, progress)() }
                }) { Text("Найти") }
            },
            dismissButton = { TextButton(onClick = { manualOpen.value = false }) { Text("Отмена") } },
        )
    }
    confirm.value?.let { what ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text(if (what == "complete") "Завершить инвентаризацию?" else "Отменить инвентаризацию?") },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    scope.launch {
                        if (what == "complete") CompleteInventoryTask(container, id, haptics, onChanged, isActing, inv, actionError)()
                        else CancelInventoryTask(container, id, haptics, onChanged, isActing, inv, actionError)()
                        refreshInventory(container, id, isLoading, errorMessage, inv, progress, isRefreshing)
                    }
                }) { Text("Да") }
            },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("Нет") } },
        )
    }
}

@Composable
private fun BriefCard(items: List<InventoryProductBrief>, removing: Int?, onUnscan: ((InventoryProductBrief) -> Unit)?) {
    val p = Theme.palette
    Column(Modifier.fillMaxWidth().glassCard()) {
        items.forEachIndexed { i, it ->
            if (i > 0) DocDivider(leading = 14)
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(it.name.ifEmpty { it.productNumber }, color = p.ink, fontSize = 14.sp)
                    Text(listOf(it.productNumber, it.shelf).filter { s -> s.isNotEmpty() }.joinToString(" · "), color = p.inkSoft, fontSize = 12.sp)
                }
                if (onUnscan != null && removing != it.id) {
                    Icon(Icons.AutoMirrored.Filled.Undo, "Убрать скан", Modifier.size(22.dp).clickable { onUnscan(it) }, tint = p.accent)
                }
            }
        }
    }
}

// ─── Логика экрана ──────────────────────────────────────────────────────────

internal suspend fun load(
    container: AppContainer, inventoryId: Int,
    isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>,
    inv: MutableState<InventoryDTO?>, progress: MutableState<InventoryProgress?>,
    isRefreshing: MutableState<Boolean>,
) {
    isLoading.value = true
    try {
        inv.value = InventoryApi.detail(container.apiClient, inventoryId)
        progress.value = InventoryApi.progress(container.apiClient, inventoryId)
        errorMessage.value = null
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.humanized()
    } finally {
        isLoading.value = false
        isRefreshing.value = false
    }
}

/** A scanned code becomes a product through the barcode lookup, then counts against the session. */
internal suspend fun handleScan(
    container: AppContainer, haptics: Haptics, inventoryId: Int,
    actionError: MutableState<String>,
    lastScan: MutableState<Pair<String, InventoryProductBrief?>?>,
    progress: MutableState<InventoryProgress?>,
    code: String,
) {
    try {
        val found = BarcodeLookupApi.lookup(container.apiClient, code)
        // Only a product's code counts: a shelf sticker lists that shelf's products, but counts none.
        val product = if (found.kind == "product") found.products.firstOrNull() else null
        if (product == null) {
            lastScan.value = code to null
            actionError.value = if (found.kind == "shelf") "Это код полки, а не товара: $code" else "Товар не найден: $code"
            haptics.error()
            return
        }
        val res = InventoryApi.scan(container.apiClient, inventoryId, product.id)
        lastScan.value = code to res.product
        actionError.value = if (res.result == "unexpected") "Товара нет в этом пересчёте: ${res.product.productNumber}" else ""
        if (res.result == "unexpected") haptics.error() else haptics.success()
        progress.value = InventoryApi.progress(container.apiClient, inventoryId)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        haptics.error()
        actionError.value = e.humanized()
    }
}

internal suspend fun complete(
    container: AppContainer, inventoryId: Int, haptics: Haptics, onChanged: () -> Unit,
    isActing: MutableState<Boolean>, inv: MutableState<InventoryDTO?>, actionError: MutableState<String>,
) = act(haptics, onChanged, isActing, inv, actionError) { InventoryApi.complete(container.apiClient, inventoryId) }

internal suspend fun cancelInventory(
    container: AppContainer, inventoryId: Int, haptics: Haptics, onChanged: () -> Unit,
    isActing: MutableState<Boolean>, inv: MutableState<InventoryDTO?>, actionError: MutableState<String>,
) = act(haptics, onChanged, isActing, inv, actionError) { InventoryApi.cancel(container.apiClient, inventoryId) }

private suspend fun act(
    haptics: Haptics, onChanged: () -> Unit, isActing: MutableState<Boolean>,
    inv: MutableState<InventoryDTO?>, actionError: MutableState<String>, call: suspend () -> InventoryDTO,
) {
    isActing.value = true
    actionError.value = ""
    try {
        inv.value = call()
        haptics.success()
        onChanged()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        haptics.error()
        actionError.value = e.humanized()
    } finally {
        isActing.value = false
    }
}

internal suspend fun moveMissingToLostShelf(
    container: AppContainer, inventoryId: Int, haptics: Haptics, onChanged: () -> Unit,
    lostBusy: MutableState<Boolean>, lostDone: MutableState<String>,
    isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>,
    inv: MutableState<InventoryDTO?>, progress: MutableState<InventoryProgress?>,
    isRefreshing: MutableState<Boolean>, actionError: MutableState<String>,
) {
    lostBusy.value = true
    try {
        val res = InventoryApi.moveMissing(container.apiClient, inventoryId, LOST_SHELF)
        lostDone.value = "Перенесено ${res.moved} на полку ${res.shelf}"
        haptics.success()
        onChanged()
        load(container, inventoryId, isLoading, errorMessage, inv, progress, isRefreshing)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        haptics.error()
        actionError.value = e.humanized()
    } finally {
        lostBusy.value = false
    }
}
