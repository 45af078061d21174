/*
 * Shows a dialog that loads the tenant's print workstations and lets the user choose a station and
 * one of its printers. While the list loads, or when it is empty, only a spinner is shown. Once
 * loaded, a station and printer are preselected from the remembered choice or from the station
 * list. On confirm the choice is saved for the tenant and passed to onPick. The selection lives in
 * remembered state owned by this composable, and onPick receives null when no station exists.
 */
package ru.weltalio.app.features.printing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.theme.Theme

// Диалог выбора «куда печатать» — список станций.
@Composable
fun PrinterPickerDialog(
    container: AppContainer,
    onDismiss: () -> Unit,
    onPick: (LabelPrint.PrintTarget?) -> Unit,
) {
    val p = Theme.palette
    val ctx = LocalContext.current
    // The company slug is read once per composition and keys both reading and saving the
    // remembered target, so preselection is per tenant.
    val tenant = container.tenantStore.companySlug.value
    // Starts true so the spinner dialog shows until the effect below has filled stations and the
    // preselection.
    var loading by remember { mutableStateOf(true) }
    var stations by remember { mutableStateOf<List<LabelPrint.Workstation>>(emptyList()) }
    var picked by remember { mutableStateOf<Int?>(null) }
    // Starts as an empty string and is only ever set to non-null values, so the later orEmpty
    // merely satisfies the nullable type.
    var pickedPrinter by remember { mutableStateOf<String?>("") }

    // Keyed on Unit, so the fetch and preselection run once when the dialog enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        // sortedByDescending on a Boolean puts online stations (true) first; the sort is stable,
        // so the API order is kept within each group.
        val ws = LabelPrint.workstations(container.apiClient)
            .sortedByDescending { it.is_online }
        stations = ws
        // Предвыбор — запомненная станция из списка, иначе первая онлайн, иначе первая.
        val remembered = LabelPrint.rememberedTarget(ctx, tenant)
        // Example: with remembered station 7 missing from [3 offline, 5 online], the first rule
        // finds nothing, so 5 is chosen; with no online station, 3 would be chosen; with an empty
        // list, picked stays null.
        val chosen = ws.firstOrNull { remembered != null && it.id == remembered.workstationId }
            ?: ws.firstOrNull { it.is_online }
            ?: ws.firstOrNull()
        picked = chosen?.id
        // Принтер предвыбора — запомненный, если он есть у станции, иначе принтер станции.
        pickedPrinter = remembered?.printer
            ?.takeIf { r -> chosen?.available_printers?.contains(r) == true }
            ?: chosen?.printer_name
            ?: ""
        // Loading ends before the empty check, so an empty result reports null through onPick
        // while this composable keeps showing the spinner because stations is still empty.
        loading = false
        if (ws.isEmpty()) onPick(null)
    }

    // An empty station list falls into this branch too, so the picker never renders with nothing
    // to choose and has no confirm button; only dismissal closes it.
    if (loading || stations.isEmpty()) {
        AlertDialog(
            onDismissRequest = onDismiss,
            containerColor = p.surface,
            title = { Text("Куда печатать?", color = p.ink, fontWeight = FontWeight.SemiBold) },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = p.accent,
                    )
                    Text("Ищем принтеры…", color = p.inkSoft)
                }
            },
            confirmButton = {},
        )
    } else {
        AlertDialog(
            onDismissRequest = onDismiss,
            containerColor = p.surface,
            title = { Text("Куда печатать?", color = p.ink, fontWeight = FontWeight.SemiBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each station is a tappable card; only the selected one gets the accent tint
                    // and expands to show its printer chips.
                    stations.forEach { ws ->
                        val selected = picked == ws.id
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (selected) p.accentTint else p.background,
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable {
                                    // Switching station discards any printer picked on the
                                    // previous one and falls back to the new station's
                                    // printer_name.
                                    picked = ws.id
                                    pickedPrinter = ws.printer_name
                                }
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Icon(
                                    imageVector = Icons.Filled.Print,
                                    contentDescription = null,
                                    tint = if (selected) p.accent else p.inkSoft,
                                    modifier = Modifier.size(16.dp),
                                )
                                // A blank station name falls back to a label built from the
                                // station id.
                                Text(
                                    ws.name.takeIf { it.isNotBlank() } ?: "Станция ${ws.id}",
                                    color = p.ink,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                if (!ws.is_online) Text(
                                    "не в сети", color = p.brick, fontSize = 11.sp,
                                )
                            }
                            // Выбор принтера станции чипами.
                            val printers = ws.available_printers.ifEmpty {
                                // When a station reports no available_printers, its single
                                // printer_name becomes the only chip; if that is blank too, the
                                // list is empty and no chips are drawn.
                                listOfNotNull(ws.printer_name.takeIf { it.isNotBlank() })
                            }
                            // Chips appear only under the selected station, so pickedPrinter
                            // always refers to that station's printers.
                            if (selected && printers.isNotEmpty()) {
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    printers.forEach { pr ->
                                        val on = pickedPrinter == pr
                                        // A chip is highlighted when its text equals pickedPrinter
                                        // exactly; tapping it replaces the printer while keeping
                                        // the station.
                                        Text(
                                            pr,
                                            color = if (on) p.onAccent else p.ink,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(50))
                                                .background(
                                                    if (on) p.accent else p.surface,
                                                    RoundedCornerShape(50),
                                                )
                                                .clickable { pickedPrinter = pr }
                                                .padding(horizontal = 10.dp, vertical = 5.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        picked?.let {
                            // The target is saved before onPick runs, so the next dialog for this
                            // tenant preselects it; an empty printer string is stored as-is when
                            // nothing was chosen.
                            val target = LabelPrint.PrintTarget(it, pickedPrinter.orEmpty())
                            // Запомним выбор.
                            LabelPrint.rememberTarget(ctx, tenant, target)
                            onPick(target)
                        }
                    },
                    enabled = picked != null,
                ) { Text("Печатать", color = p.accent, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text("Отмена", color = p.inkSoft) }
            },
        )
    }
}
