/*
 * Builds a full-screen form for creating a write-off document, and a bottom sheet for choosing the
 * products to include in it. The screen loads warehouse options once and keeps the chosen
 * warehouse, reason, comment and product rows in remembered state. Its save action sends them
 * through WriteoffsApi.create and passes the returned DTO to onCreated. The sheet is composed
 * while showPicker is true and receives the ids already selected so it can hide them. It searches
 * products with a short debounce and hands its accumulated choices back through onPick, where the
 * screen appends only rows whose id is not yet present.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.features.products.LabeledPicker
import ru.weltalio.app.features.products.ProductList
import ru.weltalio.app.features.products.ProductsApi
import ru.weltalio.app.features.receipts.ReceiptsApi
import ru.weltalio.app.features.receipts.WarehouseOption
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

// ─── WriteoffCreateScreen ──────────────────────────────────────────────
// Создание нового списания:
//   - выбор склада (Picker)
//   - причина списания (Picker)
//   - поиск и выбор товаров «В продаже» (sheet с picker'ом)
//   - комментарий
//   - Создать → onCreated(dto)

@Composable
fun WriteoffCreateScreen(
    container: AppContainer,
    onClose: () -> Unit,
    onCreated: (WriteoffDTO) -> Unit,
) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    // Starts empty, so the warehouse picker offers no options until the load effect below has
    // finished.
    var warehouses by remember { mutableStateOf(emptyList<WarehouseOption>()) }
    var warehouse by remember { mutableStateOf<WarehouseOption?>(null) }
    // Starts at the key "damage". The picker displays it through WriteoffsApi.reasonLabel and
    // replaces it with whatever key the chosen option carries.
    var reason by remember { mutableStateOf("damage") }
    var comment by remember { mutableStateOf("") }
    // Holds whole product rows so the list can show number and name without another request. Ids
    // are extracted only at save time.
    var selected by remember { mutableStateOf(emptyList<ProductList>()) }

    var showPicker by remember { mutableStateOf(false) }
    // Serves two roles: it disables the save button through canSave and swaps the button label for
    // a spinner.
    var isSaving by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Initial load складов — параллельно не делаем, простой fetch.
    LaunchedEffect(Unit) {
        // A failed warehouse request leaves the list empty and shows the error text.
        try {
            // The effect is keyed on Unit, so this request runs once when the screen enters
            // composition, not on every recomposition.
            warehouses = ReceiptsApi.warehouses(container.apiClient)
        } catch (e: Exception) {
            errorMsg = e.humanized()
        }
        // Auto-selects only when exactly one warehouse came back and nothing is chosen yet. With
        // two or more, or with an empty list after a failed load, the picker stays at "Не выбран".
        if (warehouse == null && warehouses.size == 1) {
            warehouse = warehouses.first()
        }
    }

    // Example: a warehouse chosen, two products selected and no save running gives true. Removing
    // both products makes it false and disables "Создать".
    val canSave = warehouse != null && selected.isNotEmpty() && !isSaving

    // Declared as a local function so it reads the current state values when called; the header
    // button takes it by reference.
    fun save() {
        // Without a warehouse it returns before touching isSaving, so no request is sent and the
        // button state does not change.
        val wh = warehouse ?: return
        isSaving = true
        // Clears the previous message before the request, so an old error is not left next to a
        // later success.
        errorMsg = null
        scope.launch {
            try {
                // Sends only the ids of the selected rows, in selection order. The comment is sent
                // even when it is an empty string.
                val dto = WriteoffsApi.create(
                    client = container.apiClient,
                    warehouse = wh.id,
                    reason = reason,
                    productIds = selected.map { it.id },
                    comment = comment,
                )
                haptics.success()
                // Runs only after create returns without throwing, so the caller receives the
                // server's DTO rather than local state.
                onCreated(dto)
            } catch (e: Exception) {
                haptics.error()
                errorMsg = e.humanized()
            } finally {
                // Runs on both success and failure, so after an error the button becomes usable
                // again and the user can retry.
                isSaving = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
    ) {
        Row(
            modifier = Modifier.padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) {
                Text("Отмена", color = palette.accent)
            }
            Text(
                "Новое списание",
                modifier = Modifier.weight(1f),
                color = palette.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif,
                textAlign = TextAlign.Center,
            )
            // The enabled flag follows canSave, so taps are ignored while a save is in flight or
            // the form is incomplete.
            TextButton(onClick = ::save, enabled = canSave) {
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = palette.accent,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Создать", color = palette.accent, fontWeight = FontWeight.SemiBold)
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
            SectionTitle("Документ")
            Column(
                modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Options pair each id as a string with its name. onChange receives that string
                // back and finds the option by comparing it with each id's toString.
                LabeledPicker(
                    label = "Склад",
                    value = warehouse?.name ?: "Не выбран",
                    options = warehouses.map { it.id.toString() to it.name },
                    onChange = { id ->
                        warehouse = warehouses.firstOrNull { it.id.toString() == id }
                    },
                )
                LabeledPicker(
                    label = "Причина",
                    value = WriteoffsApi.reasonLabel(reason),
                    options = WriteoffsApi.reasons,
                    onChange = { reason = it },
                )
            }

            // The count follows selected.size; for example, three chosen products show "Товары ·
            // 3".
            SectionTitle("Товары · ${selected.size}")
            Column(
                modifier = Modifier.fillMaxWidth().glassCard(),
            ) {
                // The whole row is clickable and only flips showPicker. The sheet itself is
                // composed after the main column, at the end of this function.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showPicker = true }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        Icons.Default.Add,
                        contentDescription = null,
                        tint = palette.accent,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        if (selected.isEmpty()) "Выбрать товары" else "Добавить ещё",
                        color = palette.accent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // A plain loop inside the scrolling Column, not a lazy list, so every selected row
                // is composed at once.
                for (item in selected) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                item.productNumber,
                                color = palette.accent,
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Falls back to fullDisplayName when displayName is empty, so a row
                            // never shows a blank title.
                            Text(
                                item.displayName.ifEmpty { item.fullDisplayName },
                                color = palette.ink,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Icon(
                            Icons.Default.Cancel,
                            contentDescription = "Убрать",
                            tint = palette.inkSoft,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable {
                                    // Removes by id. Because onPick never adds the same id twice,
                                    // this drops exactly this one row.
                                    selected = selected.filter { it.id != item.id }
                                }
                                .padding(2.dp)
                                .size(20.dp),
                        )
                    }
                }
            }
            // States the rule to the user; the sheet applies its side of it by querying products
            // with receiptStatus "posted".
            Text(
                "Списать можно только товары «В продаже» — не проданные и не зарезервированные.",
                color = palette.inkSoft,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 4.dp),
            )

            SectionTitle("Комментарий")
            Column(modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp)) {
                EditField(
                    label = "Комментарий",
                    value = comment,
                    onValueChange = { comment = it },
                )
            }

            // Shows whichever error was set last, from either the warehouse load or the save.
            errorMsg?.let { msg ->
                Text(msg, color = palette.danger, fontSize = 13.sp)
            }

            Spacer(Modifier.height(16.dp))
        }
    }

    if (showPicker) {
        WriteoffProductPickerSheet(
            container = container,
            excludedIds = selected.map { it.id }.toSet(),
            onDismiss = { showPicker = false },
            onPick = { newItems ->
                showPicker = false
                selected = selected + newItems.filter { item ->
                    selected.none { it.id == item.id }
                }
            },
        )
    }
}

/**
 * ModalBottomSheet is an experimental Material3 API, so the function has to opt in to use it.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun WriteoffProductPickerSheet(
    container: AppContainer,
    excludedIds: Set<Int>,
    onDismiss: () -> Unit,
    onPick: (List<ProductList>) -> Unit,
) {
    val palette = Theme.palette
    val haptics = rememberHaptics()
    // The initial empty value makes the effect below load results immediately when the sheet
    // opens.
    var search by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<ProductList>()) }
    // Local to the sheet and lost when it is dismissed; only the add button passes it out, through
    // onPick.
    var picked by remember { mutableStateOf(emptyList<ProductList>()) }
    var isLoading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Автозагрузка при search change с дебаунсом ~300мс — защищает от
    // дема на бэке при набивании текста.
    LaunchedEffect(search) {
        isLoading = true
        // An empty query skips the wait, so the first load and clearing the field fetch at once.
        if (search.isNotEmpty()) delay(300)
        try {
            // Requests a single page of at most 30 products, passing the raw search text.
            results = ProductsApi.list(container.apiClient, pageSize = 30, search = search, receiptStatus = "posted").results
            // The error is cleared only after a successful request; a failure keeps it until the
            // next success.
            loadError = null
        } catch (e: CancellationException) {
            // Rethrown so that a run cancelled by newer input ends quietly instead of writing an
            // error message.
            throw e
        } catch (e: Exception) {
            loadError = e.humanized()
        }
        // Reached after both success and an ordinary failure, ending the spinner in either case.
        isLoading = false
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.surface) {
        Column(
            modifier = Modifier.padding(16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                TextButton(onClick = onDismiss) {
                    Text("Закрыть", color = palette.accent)
                }
                Text(
                    "Товары в продаже",
                    modifier = Modifier.weight(1f),
                    color = palette.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = AppFonts.serif,
                    textAlign = TextAlign.Center,
                )
                // Passes the whole picked list. The sheet does not close itself; the caller hides
                // it by resetting its flag.
                TextButton(
                    onClick = { onPick(picked) },
                    enabled = picked.isNotEmpty(),
                ) {
                    Text(
                        "Добавить · ${picked.size}",
                        color = if (picked.isEmpty()) palette.inkSoft else palette.accent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            SearchField(
                value = search,
                onValueChange = { search = it },
                placeholder = "Артикул, название, OEM",
            )

            loadError?.let { msg ->
                Text(msg, color = palette.danger, fontSize = 13.sp)
            }

            // Excluded rows are removed on the client after the fetch, so a page of 30 can show
            // fewer rows.
            val filtered = results.filter { !excludedIds.contains(it.id) }

            // The spinner appears only when there is nothing to list. While a new search loads,
            // the previous results stay visible.
            if (isLoading && filtered.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { CircularProgressIndicator(color = palette.accent) }
            } else if (filtered.isEmpty() && loadError == null) {
                Text(
                    if (search.isEmpty()) "Начните поиск по номеру или названию"
                    else "Ничего не найдено",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    color = palette.inkSoft,
                    fontSize = 14.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }

            // The height cap bounds the lazy list so it can sit inside the sheet's Column.
            LazyColumn(
                modifier = Modifier.heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying rows by product id keeps each row's identity stable when the results
                // change between searches.
                items(filtered, key = { it.id }) { item ->
                    val isSelected = picked.contains(item)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .glassCard()
                            .clip(RoundedCornerShape(18.dp))
                            .clickable {
                                haptics.tap()
                                // Toggles membership: removal filters by id, adding appends.
                                // Tapping A, then B, then A again leaves [B].
                                picked = if (isSelected) {
                                    picked.filter { it.id != item.id }
                                } else {
                                    picked + item
                                }
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                item.displayName.ifEmpty { item.fullDisplayName },
                                color = palette.ink,
                                fontSize = 14.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 18.sp,
                            )
                            Text(
                                item.productNumber,
                                color = palette.inkSoft,
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        // Reflects the toggle state: a check mark for picked rows, slightly
                        // larger, and a plus sign otherwise.
                        Icon(
                            if (isSelected) Icons.Default.Check else Icons.Default.Add,
                            contentDescription = null,
                            tint = palette.accent,
                            modifier = Modifier
                                .clip(CircleShape)
                                .padding(2.dp)
                                .size(if (isSelected) 22.dp else 20.dp),
                        )
                    }
                }
            }
        }
    }
}
