/*
 * Collects an inventory type, a warehouse, an optional list of scanned shelf codes and a comment,
 * then sends them to InventoryApi.create and hands the returned InventoryDTO to onCreated. All
 * form state lives in remembered mutableState values that the composable reads on each
 * recomposition. The warehouse list loads once, when the screen first enters composition. The
 * Create button is enabled only while a warehouse is chosen and no save is running. A scanner
 * sheet, shown on demand, appends normalized shelf codes to the list, and any load or save error
 * is shown as text under the form.
 */
package ru.weltalio.app.features.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.features.products.LabeledPicker
import ru.weltalio.app.features.products.ShelfCodeParser
import ru.weltalio.app.features.receipts.ReceiptsApi
import ru.weltalio.app.features.receipts.WarehouseOption
import ru.weltalio.app.features.scanner.ScannerSheet
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

// Создание инвентаризации. Для partial_warehouse — список полок,
// добавляемых сканированием.
@Composable
fun InventoryCreateScreen(
    container: AppContainer,
    onClose: () -> Unit,
    onCreated: (InventoryDTO) -> Unit,
) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    // The default type is the one that shows the shelf section. The shelf list stays in state when
    // the user switches to another type, but it is not sent for other types.
    val type = remember { mutableStateOf("partial_warehouse") }
    val warehouses = remember { mutableStateOf<List<WarehouseOption>>(emptyList()) }
    val selectedWarehouse = remember { mutableStateOf<WarehouseOption?>(null) }
    val shelves = remember { mutableStateOf<List<String>>(emptyList()) }
    val comment = remember { mutableStateOf("") }

    val showScanner = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // If loading fails, the picker gets an empty list and the error is shown below the form.
        // Create stays disabled, because no warehouse can be chosen.
        warehouses.value = try { ReceiptsApi.warehouses(container.apiClient) }
            catch (e: Exception) { error.value = e.humanized(); emptyList() }
        // A warehouse is picked automatically only when there is exactly one and nothing is
        // selected yet. With three warehouses the selection stays null until the user picks one.
        if (selectedWarehouse.value == null && warehouses.value.size == 1) {
            selectedWarehouse.value = warehouses.value.first()
        }
    }

    // Recomputed on every recomposition. The saving flag keeps the button disabled while a request
    // is in flight, so a second tap cannot start a duplicate create.
    val canSave = selectedWarehouse.value != null && !saving.value

    Column(modifier = Modifier.fillMaxSize().background(p.background)) {
        Row(
            modifier = Modifier.padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) { Text("Отмена", color = p.accent) }
            Text(
                text = "Новая инвентаризация",
                modifier = Modifier.weight(1f),
                color = p.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif, textAlign = TextAlign.Center,
            )
            TextButton(
                enabled = canSave,
                onClick = {
                    val wh = selectedWarehouse.value ?: return@TextButton
                    saving.value = true
                    error.value = null
                    scope.launch {
                        try {
                            val created = InventoryApi.create(
                                container.apiClient,
                                inventoryType = type.value,
                                warehouse = wh.id,
                                shelves = if (type.value == "partial_warehouse") shelves.value else emptyList(),
                                comment = comment.value,
                            )
                            haptics.success()
                            // The callback runs after the success haptic and before the finally
                            // block resets the saving flag.
                            onCreated(created)
                        } catch (e: Exception) {
                            haptics.error()
                            error.value = e.humanized()
                        } finally {
                            // Runs on both success and failure, so a failed save re-enables the
                            // button and the user can retry.
                            saving.value = false
                        }
                    }
                },
            ) {
                // The spinner takes the place of the label for the whole time the request runs.
                if (saving.value) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = p.accent, strokeWidth = 2.dp)
                } else {
                    Text("Создать", color = p.accent, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            SectionTitle("Инвентаризация")
            Column(Modifier.fillMaxWidth().glassCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The label comes from typeLabel, and the options from InventoryApi.types. The
                // chosen key is stored as the type string.
                LabeledPicker("Тип", InventoryApi.typeLabel(type.value), InventoryApi.types) { type.value = it }
                LabeledPicker(
                    label = "Склад",
                    value = selectedWarehouse.value?.name ?: "Не выбран",
                    options = warehouses.value.map { it.id.toString() to it.name },
                ) { id -> selectedWarehouse.value = warehouses.value.firstOrNull { it.id.toString() == id } }
            }

            if (type.value == "partial_warehouse") {
                SectionTitle("Полки · ${shelves.value.size}")
                Column(Modifier.fillMaxWidth().glassCard()) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { showScanner.value = true }
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.QrCodeScanner, null, Modifier.size(18.dp), tint = p.accent)
                        Text("Сканировать полку", color = p.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // Stored codes were already normalized when they were scanned, so normalizing
                    // again here leaves them unchanged for display.
                    for (shelf in shelves.value) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = ShelfCodeParser.normalize(shelf),
                                modifier = Modifier.weight(1f),
                                color = p.ink, fontSize = 14.sp, fontFamily = FontFamily.Monospace,
                            )
                            Icon(
                                Icons.Default.Cancel, "Убрать",
                                tint = p.inkSoft,
                                modifier = Modifier.clip(CircleShape)
                                    .clickable { shelves.value = shelves.value.filterNot { it == shelf } }
                                    .padding(2.dp).size(20.dp),
                            )
                        }
                    }
                }
                Text(
                    "Без полок пересчитывается весь склад.",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = p.inkSoft, fontSize = 12.sp,
                )
            }

            SectionTitle("Комментарий")
            Column(Modifier.fillMaxWidth().glassCard().padding(14.dp)) {
                EditField("Комментарий", comment.value) { comment.value = it }
            }

            // A single slot holds both load and save errors. A later error overwrites an earlier
            // one, and starting a save clears it.
            error.value?.let { Text(it, color = p.danger, fontSize = 13.sp) }
            Spacer(Modifier.height(16.dp))
        }
    }

    // The sheet is drawn after the main Column, so it appears over the form. Each scanned code
    // closes it, so each opening adds at most one shelf.
    if (showScanner.value) {
        ScannerSheet(
            container = container,
            onDismiss = { showScanner.value = false },
            onCode = { code ->
                showScanner.value = false
                val normalized = ShelfCodeParser.normalize(code)
                if (normalized !in shelves.value) {
                    shelves.value = shelves.value + normalized
                    haptics.success()
                }
            },
        )
    }
}
