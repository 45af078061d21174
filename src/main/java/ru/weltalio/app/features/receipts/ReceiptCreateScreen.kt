package ru.weltalio.app.features.receipts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.features.products.LabeledPicker
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/** Форма создания приёмки: метаданные документа, выбор поставки и донора; созданная приёмка передаётся в onCreated. */
@Composable
fun ReceiptCreateScreen(container: AppContainer, onClose: () -> Unit, onCreated: (ReceiptDetail) -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    // Prefilled with the "P-" prefix. canSave treats this untouched value as empty.
    var number by remember { mutableStateOf("P-") }
    var warehouses by remember { mutableStateOf<List<WarehouseOption>>(emptyList()) }
    var warehouse by remember { mutableStateOf<WarehouseOption?>(null) }
    var supply by remember { mutableStateOf<SupplyOption?>(null) }
    var donor by remember { mutableStateOf<DonorOption?>(null) }
    var category by remember { mutableStateOf("used") }
    var comment by remember { mutableStateOf("") }
    var showSupply by remember { mutableStateOf(false) }
    var showDonor by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // A failed request gives an empty list, which looks the same as having no warehouses.
        warehouses = runCatching { ReceiptsApi.warehouses(container.apiClient) }.getOrDefault(emptyList())
        // Auto-selects only when there is exactly one warehouse and the user has not picked one
        // yet.
        if (warehouse == null && warehouses.size == 1) warehouse = warehouses.first()
    }

    // Saving needs a number other than the bare "P-" prefix, a warehouse and a supply. The !saving
    // term disables the button during a request so it can't be submitted twice.
    val canSave = number.trim().isNotEmpty() && number.trim() != "P-" && warehouse != null && supply != null && !saving

    Column(modifier = Modifier.fillMaxSize().background(p.background), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text("Отмена", color = p.accent) }
            Text("Новое поступление", modifier = Modifier.weight(1f), color = p.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFonts.serif, textAlign = TextAlign.Center)
            TextButton(
                enabled = canSave,
                onClick = {
                    saving = true; error = null
                    scope.launch {
                        try {
                            // The non-null assertions rely on canSave, which required a warehouse
                            // and a supply before the button could be pressed.
                            val body = ReceiptCreateBody(
                                fromWarehouseId = null,
                                toWarehouseId = warehouse!!.id,
                                number = number.trim(),
                                comment = comment.ifBlank { null },
                                category = category,
                                donorId = donor?.id,
                                selectedSupply = ReceiptCreateBody.SelectedSupplyRef(
                                    id = supply!!.id,
                                    externalId = supply!!.externalId,
                                    sku = supply!!.sku,
                                    name = supply!!.name,
                                ),
                            )
                            val detail = ReceiptsApi.create(container.apiClient, body)
                            // Haptic feedback fires before control passes to onCreated.
                            haptics.success(); onCreated(detail)
                        } catch (e: Exception) {
                            // saving is reset only on failure, which re-enables the button. On
                            // success it stays true and the form stays locked while onCreated
                            // takes over.
                            saving = false; error = e.message ?: "Не удалось создать приёмку"
                        }
                    }
                },
            ) {
                // The spinner replaces the label while a request is running.
                if (saving) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = p.accent) else Text("Создать", color = p.accent)
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle("Документ")
            Column(modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // Input is uppercased so a typed "p-" still matches the "P-" check in canSave.
                EditField("Номер (P-NNN)", number, onValueChange = { number = it.uppercase() })
                val whName = warehouse?.name ?: "Не выбран"
                // Picker options are keyed by the id as a string. The selection is mapped back by
                // the same string, so it must match the option keys exactly.
                LabeledPicker("Склад", whName, warehouses.map { it.id.toString() to it.name }, { id -> warehouse = warehouses.firstOrNull { it.id.toString() == id } })
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Text("Категория", color = p.inkSoft, fontSize = 12.sp)
                    SegmentBar(listOf("used" to "Б/У", "contract" to "Контрактные", "new" to "Новые"), category, { category = it })
                }
            }

            SectionTitle("Поставка")
            Column(modifier = Modifier.fillMaxWidth().glassCard(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PickerRow(supply?.name ?: "Выбрать поставку", supply != null, { showSupply = true })
            }

            SectionTitle("Донор (опционально)")
            Column(modifier = Modifier.fillMaxWidth().glassCard(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PickerRow(donor?.title ?: "Выбрать донора", donor != null, { showDonor = true })
                if (donor != null) {
                    // Clearing the donor is allowed because the donor is optional for saving.
                    TextButton(onClick = { donor = null }, modifier = Modifier.padding(horizontal = 6.dp)) { Text("Убрать донора", color = p.danger, fontSize = 14.sp) }
                }
            }

            SectionTitle("Комментарий")
            Column(modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                EditField("Комментарий", comment, onValueChange = { comment = it })
            }

            if (error != null) Text(error!!, color = p.danger, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
        }
    }

    if (showSupply) {
        SupplyPickerSheet(container, { showSupply = false }, { picked -> supply = picked; showSupply = false })
    }
    if (showDonor) {
        // The current supply is passed so the donor list changes scope when a supply is chosen. An
        // already selected donor is kept when the supply changes.
        DonorPickerSheet(container, supply, { showDonor = false }, { picked -> donor = picked; showDonor = false })
    }
}

/** Строка-кнопка выбора сущности. */
@Composable
private fun PickerRow(label: String, selected: Boolean, onClick: () -> Unit) {
    val p = Theme.palette
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = if (selected) p.ink else p.inkSoft, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        Icon(ChevronRight, null, tint = p.inkSoft, modifier = Modifier.size(18.dp))
    }
}

/** Шторка выбора активной поставки. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SupplyPickerSheet(container: AppContainer, onDismiss: () -> Unit, onPicked: (SupplyOption) -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var items by remember { mutableStateOf<List<SupplyOption>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Runs once per container. A failed load leaves the list empty and shows the "no active
    // supplies" text instead of an error.
    LaunchedEffect(container) { items = runCatching { ReceiptsApi.supplies(container.apiClient) }.getOrDefault(emptyList()); loading = false }

    ModalBottomSheet(
        onDismissRequest = { if (!loading) onDismiss() },
        sheetState = sheet,
        containerColor = p.surface,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Поставка", color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            when {
                loading -> CircularProgressIndicator(color = p.accent, modifier = Modifier.padding(20.dp))
                items.isEmpty() -> Text("Нет активных поставок", color = p.inkSoft, fontSize = 14.sp)
                else -> items.forEach { s ->
                    Box(modifier = Modifier.fillMaxWidth().clickable { scope.launch { sheet.hide() }; onPicked(s) }, contentAlignment = Alignment.CenterStart) { SupplyRow(s) { } }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SupplyRow(s: SupplyOption, @Suppress("UNUSED_PARAMETER") onClick: (() -> Unit)?) {
    val p = Theme.palette
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(s.displayName(), color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(s.metaLine(), color = p.inkSoft, fontSize = 12.sp, maxLines = 1)
        }
        // The count is shown only when it is positive.
        if (s.assignedSpuCount > 0) Text("${s.assignedSpuCount} типов", color = p.inkSoft, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

/** Шторка выбора донора с поиском по всем полям; при выбранной поставке показывает признак «приоритетный». */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DonorPickerSheet(container: AppContainer, supply: SupplyOption?, onDismiss: () -> Unit, onPicked: (DonorOption) -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var allItems by remember { mutableStateOf<List<DonorOption>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }

    LaunchedEffect(container, supply) {
        // With a supply chosen, only donors in the MATCHING scope are requested. Without one, all
        // donors are requested.
        val scopeEnum = if (supply != null) DonorScope.MATCHING else DonorScope.ALL
        // The effect reruns when the supply changes. A failed request gives an empty list.
        allItems = runCatching { ReceiptsApi.donors(container.apiClient, scopeEnum) }.getOrDefault(emptyList())
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = { if (!loading) onDismiss() },
        sheetState = sheet,
        containerColor = p.surface,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Донор", color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            EditField("Поиск по номеру, SN, Acc ID, EAN", query, onValueChange = { query = it })
            // Recomputed only when the list or the query changes. The match is a case-insensitive
            // substring search over fullText, and a blank query returns every donor.
            val filtered = remember(allItems, query) {
                val q = query.trim().lowercase()
                if (q.isEmpty()) allItems else allItems.filter { it.fullText.lowercase().contains(q) }
            }
            when {
                loading -> CircularProgressIndicator(color = p.accent, modifier = Modifier.padding(20.dp))
                allItems.isEmpty() -> Text("Нет доноров", color = p.inkSoft, fontSize = 14.sp)
                filtered.isEmpty() -> Text("Ничего не найдено", color = p.inkSoft, fontSize = 14.sp)
                else -> filtered.forEach { d ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { scope.launch { sheet.hide() }; onPicked(d) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(d.title, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(d.subtitle, color = p.inkSoft, fontSize = 12.sp, maxLines = 1)
                        }
                        // A null matching value is treated as not matching.
                        if (d.matching == true) Text("приоритетный", color = p.ok, fontSize = 10.sp, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
    }
}
