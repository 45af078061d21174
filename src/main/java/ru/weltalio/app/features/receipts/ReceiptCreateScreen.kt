/*
 * Shows a Compose form that collects a receipt's number, warehouse, category, supply, optional
 * donor and comment, then creates it on the server. All form values live in remembered state
 * inside the one composable. On first composition the warehouse list is loaded, and one option is
 * chosen for the user when it is the only one. The create button stays disabled until `canSave`
 * holds. A tap launches `ReceiptsApi.create` in a coroutine, which ends in `onCreated` or an error
 * message. Supply and donor are picked in sheets opened by boolean flags, and the donor sheet is
 * given the current supply.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

    // The number starts as the bare prefix "P-", which `canSave` rejects, so the user must type
    // more before saving.
    var number by remember { mutableStateOf("P-") }
    var warehouses by remember { mutableStateOf<List<WarehouseOption>>(emptyList()) }
    var warehouse by remember { mutableStateOf<WarehouseOption?>(null) }
    var supply by remember { mutableStateOf<SupplyOption?>(null) }
    var donor by remember { mutableStateOf<DonorOption?>(null) }
    // Holds the key of the selected `SegmentBar` option, not its label, and that key is sent
    // unchanged to `create`.
    var category by remember { mutableStateOf("used") }
    var comment by remember { mutableStateOf("") }
    var showSupply by remember { mutableStateOf(false) }
    var showDonor by remember { mutableStateOf(false) }
    // While true, `canSave` is false, so a second tap cannot start another create request. Only
    // the failure path resets it, because success hands control to `onCreated`.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // A failed request leaves the list empty and shows the error message below the form.
        warehouses = runCatching { ReceiptsApi.warehouses(container.apiClient) }.getOrElse { e -> error = e.message ?: "Не удалось загрузить склады"; emptyList() }
        // Fills in the warehouse only when exactly one exists and none is chosen yet. With two
        // warehouses it stays null, and Create stays disabled until the user picks one.
        if (warehouse == null && warehouses.size == 1) warehouse = warehouses.first()
    }

    // Donor and comment are not required. For example, "P-" fails the check, while " P-12 " trims
    // to "P-12" and passes once a warehouse and a supply are set.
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
                            // The `!!` on warehouse and supply rely on `canSave` having confirmed
                            // both are non-null before the button could be tapped. A blank comment
                            // is sent as null, and so is the donor id when no donor is chosen.
                            val detail = ReceiptsApi.create(
                                container.apiClient, number.trim(), warehouse!!.id, supply!!.id,
                                category, donor?.id, comment.ifBlank { null },
                            )
                            haptics.success(); onCreated(detail)
                        } catch (e: Exception) {
                            // Clearing `saving` re-enables the button so the user can retry, and
                            // the message appears at the bottom of the form.
                            saving = false; error = e.message ?: "Не удалось создать приёмку"
                        }
                    }
                },
            ) {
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
                // Input is uppercased on every change, so typing "p-12" stores "P-12" and the
                // prefix comparison in `canSave` still applies.
                EditField("Номер (P-NNN)", number, onValueChange = { number = it.uppercase() })
                val whName = warehouse?.name ?: "Не выбран"
                // Options are keyed by the id as a string, and the picked key is mapped back by
                // the same string comparison. A key not found in the list sets the warehouse to
                // null.
                LabeledPicker("Склад", whName, warehouses.map { it.id.toString() to it.name }, { id -> warehouse = warehouses.firstOrNull { it.id.toString() == id } })
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Text("Категория", color = p.inkSoft, fontSize = 12.sp)
                    // Each pair is key to label, and the callback stores the key.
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
                // The remove button appears only once a donor is chosen, and tapping it clears the
                // donor back to optional.
                if (donor != null) {
                    TextButton(onClick = { donor = null }, modifier = Modifier.padding(horizontal = 6.dp)) { Text("Убрать донора", color = p.danger, fontSize = 14.sp) }
                }
            }

            SectionTitle("Комментарий")
            Column(modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                EditField("Комментарий", comment, onValueChange = { comment = it })
            }

            // Shows the last failure from either the warehouse load or the create call, placed
            // after all sections in the scrolling column.
            if (error != null) Text(error!!, color = p.danger, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
        }
    }

    if (showSupply) {
        // Each sheet is closed by clearing its flag, both on dismiss and after a pick.
        SupplyPickerSheet(container, { showSupply = false }, { picked -> supply = picked; showSupply = false })
    }
    if (showDonor) {
        // The donor sheet receives the supply as it is now, possibly null. Choosing a different
        // supply later does not clear a donor already picked.
        DonorPickerSheet(container, supply, { showDonor = false }, { picked -> donor = picked; showDonor = false })
    }
}
