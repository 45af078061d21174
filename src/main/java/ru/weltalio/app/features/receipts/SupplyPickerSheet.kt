/*
 * Shows a bottom sheet where the user either picks an existing supply from a server-side search or
 * creates a new one and picks it at once. SupplyPickerSheet owns all the state as remembered
 * holders, runs the debounced search in an effect keyed on the query, and hands every holder to
 * SupplyPickerSheetContent, which reads and writes them directly. The content switches between
 * list mode and create mode through `creating`; create mode calls createSupply, which posts the
 * trimmed fields on the sheet's coroutine scope. The loading flag and the error text are shared by
 * both modes, so a list load and a create request drive the same busy state and the same message.
 * Either path ends in onPick with the chosen SupplyOption, and closing goes through onDismiss.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.Theme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Выбор поставки: поиск по названию и создание новой поставки.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupplyPickerSheet(
    container: AppContainer,
    onDismiss: () -> Unit,
    onPick: (SupplyOption) -> Unit,
) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // These holders survive recomposition only while the sheet stays composed; reopening it starts
    // again with an empty query, an empty list and list mode.
    val search = remember { mutableStateOf("") }
    val options = remember { mutableStateOf<List<SupplyOption>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newSupplier = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Загрузка списка с лёгким debounce при печати.
    LaunchedEffect(search.value) {
        // Set before the debounce, so the spinner can show while the user is still typing,
        // provided nothing is listed yet.
        isLoading.value = true
        // The effect restarts on every change of search and cancels the previous run, so only a
        // pause of 300 ms reaches the server. An empty query loads at once.
        if (search.value.isNotEmpty()) delay(300)
        try {
            // The result replaces the list wholesale; a successful load also clears an error left
            // by an earlier load or by a failed create.
            options.value = ReceiptsApi.supplies(container.apiClient, search.value)
            errorMessage.value = null
        } catch (e: Exception) {
            // Cancellation from a newer query or from the sheet leaving composition must
            // propagate; otherwise it would be shown to the user as an error.
            if (e is CancellationException) throw e
            errorMessage.value = humanized(e)
        }
        // Skipped when the run is cancelled; the next run sets the flag again itself at its start.
        isLoading.value = false
    }

    // Swiping the sheet away or tapping outside dismisses through onDismiss, the same callback the
    // header's close button uses.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.surface) {
        SupplyPickerSheetContent(
            scope, container, haptics, onPick, palette, onDismiss,
            creating, newName, newSupplier, errorMessage, isLoading, search, options,
        )
    }
}

/**
 * Called from the create button. It returns at once and reports the outcome only through the state
 * holders and callbacks. The request runs in the sheet's scope, so it is cancelled if the sheet
 * leaves composition.
 */
private fun createSupply(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    container: AppContainer,
    haptics: Haptics,
    onPick: (SupplyOption) -> Unit,
    newName: MutableState<String>,
    newSupplier: MutableState<String>,
) {
    // Clearing first removes a stale message, so whatever appears afterwards belongs to this
    // attempt; the loading flag puts the create button into its busy state.
    loading.value = true; errorText.value = null
    scope.launch {
        try {
            // Leading and trailing spaces are dropped from both fields. An empty supplier string
            // is sent as it is, since the button only requires a name.
            val supply = ReceiptsApi.createSupply(container.apiClient, newName.value.trim(), newSupplier.value.trim())
            haptics.success()
            // Picking is left to the caller; this sheet neither closes itself nor adds the new
            // supply to its own list.
            onPick(supply)
        } catch (e: Exception) {
            haptics.error()
            // The entered fields are kept for a retry.
            errorText.value = humanized(e)
        } finally {
            loading.value = false
        }
    }
}

/**
 * Content of the modal to pick a supply or create a new one inline.
 */
@Composable
private fun ColumnScope.SupplyPickerSheetContent(
    scope: kotlinx.coroutines.CoroutineScope,
    container: AppContainer,
    haptics: Haptics,
    onPick: (SupplyOption) -> Unit,
    palette: ThemePalette,
    onClose: () -> Unit,
    creating: MutableState<Boolean>,
    newName: MutableState<String>,
    newSupplier: MutableState<String>,
    errorText: MutableState<String?>,
    loading: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    supplies: MutableState<List<SupplyOption>>
) {
    Column(
        modifier = Modifier.padding(16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // In create mode the left button returns to the list and keeps the typed fields;
            // otherwise it closes the sheet.
            TextButton(onClick = {
                if (creating.value) creating.value = false else onClose()
            }) {
                Text(
                    if (creating.value) "Назад" else "Закрыть",
                    color = palette.accent
                )
            }
            Text(
                "Поставка",
                color = palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            // Placeholder to visually centre the title.
            TextButton(onClick = {}) { Text("") }
        }

        if (creating.value) {
            SectionTitle("Новая поставка")
            EditField(
                label = "Название (напр. Контейнер № 14)",
                value = newName.value,
                onValueChange = { newName.value = it },
            )
            EditField(
                label = "Поставщик (опционально)",
                value = newSupplier.value,
                onValueChange = { newSupplier.value = it },
            )
            errorText.value?.let {
                Text(it, color = palette.danger, fontSize = 13.sp)
            }
            // The button is enabled only for a name with a non-space character. For example, "  "
            // keeps it disabled, while " Контейнер " enables it and is sent as "Контейнер".
            PrimaryButton(
                text = "Создать и выбрать",
                onClick = {
                    createSupply(scope, loading, errorText, container, haptics, onPick, newName, newSupplier)
                },
                enabled = newName.value.trim().isNotEmpty(),
                loading = loading.value,
            )
        } else {
            // Each keystroke changes the query that keys the loading effect in SupplyPickerSheet,
            // which restarts its debounce.
            SearchField(value = searchQuery.value, onValueChange = { searchQuery.value = it }, placeholder = "Поиск")
            errorText.value?.let {
                Text(it, color = palette.danger, fontSize = 13.sp)
            }
            // Quick "create new" entry point — single line above the list.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .clickable { creating.value = true }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Add, null, Modifier.size(18.dp), tint = palette.accent)
                Text(
                    "Новая поставка",
                    color = palette.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The spinner appears only when nothing is listed yet; while a refresh runs over
            // earlier results, the old rows stay visible instead.
            if (loading.value && supplies.value.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { CircularProgressIndicator(color = palette.accent) }
            }
            // Capped at 400 dp, so a long result list scrolls inside the sheet below the search
            // field and the create row.
            LazyColumn(
                modifier = Modifier.heightIn(max = 400.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Rows are keyed by supply id, which Compose requires to be unique within the
                // list; the key also keeps each row's identity stable when a new search reorders
                // the results.
                items(supplies.value, key = { it.id }) { s ->
                    Column(modifier = Modifier
                        .fillMaxWidth()
                        .glassCard()
                        .clickable {
                            // Hands the row's option to the caller unchanged; the sheet does not
                            // dismiss itself here.
                            onPick(s)
                        }
                        .padding(12.dp)) {
                        Text(
                            s.name,
                            color = palette.ink,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The second, monospaced line is drawn only when the option carries a
                        // supplier name.
                        if (s.supplierName != null) {
                            Text(
                                s.supplierName!!,
                                color = palette.inkSoft,
                                fontFamily = AppFonts.mono,
                                fontSize = 10.5.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
