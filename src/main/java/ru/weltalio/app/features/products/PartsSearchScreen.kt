/*
 * Builds an advanced parts search screen that edits a ProductFilter locally and passes it back
 * only when the bottom button is pressed. The screen holds a snapshot state map of column
 * conditions and an applicability value. The parameters tab writes straight into that map, while
 * the applicability tab returns new values through a callback. Every recomposition rebuilds the
 * combined filter, which drives the reset button and the button label. Reference fields in both
 * tabs open search dialogs that wait 300 ms after typing stops, load options through
 * PartsSearchApi, and show any failure as an empty list.
 */
package ru.weltalio.app.features.products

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Расширенный поиск запчастей: «По параметрам» и «По применимости».
 *
 * Исходный фильтр приходит в `filter`, собранный уходит наружу через `onApply` по кнопке.
 */
@Composable
fun PartsSearchScreen(
    container: AppContainer,
    filter: ProductFilter = ProductFilter.EMPTY,
    onApply: (ProductFilter) -> Unit,
    onBack: () -> Unit,
) {
    val c = Theme.palette
    // Режим по умолчанию — тот, в котором уже есть активные условия.
    var tab by remember { mutableStateOf(if (filter.applicability != null) "appl" else "params") }
    // Локально редактируем колонки/применимость; наружу фильтр уйдёт по кнопке.
    var columns = remember { mutableStateMapOf<String, String>().apply { putAll(filter.columns) } }
    // The tab, the map and this value are seeded once from the incoming filter. Because remember
    // has no keys, a different filter argument on a later recomposition does not overwrite local
    // edits.
    var applicability by remember { mutableStateOf(filter.applicability) }
    // Rebuilt on every recomposition from a fresh copy of the map (toMap), so the filter handed to
    // onApply does not change with later edits to the state map.
    val current = ProductFilter(columns.toMap(), applicability)

    Column(Modifier.fillMaxSize().background(c.background)) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = c.brick)
            }
            Text(
                "Поиск запчастей",
                modifier = Modifier.weight(1f),
                color = c.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif,
            )
            // Shown only while something is set. It clears both the map and the applicability, so
            // both tabs reset together no matter which tab is open.
            if (!current.isEmpty) {
                TextButton(onClick = {
                    columns.clear(); applicability = null
                }) { Text("Сбросить", color = c.inkSoft, fontSize = 13.sp) }
            }
        }

        // The option keys "params" and "appl" must match the strings used for the initial tab and
        // the check below, or neither tab would match as expected.
        SegmentBar(
            options = listOf("params" to "По параметрам", "appl" to "По применимости"),
            selected = tab,
            onSelect = { tab = it },
            brick = c.brick,
        )

        // weight(1f) gives the tab all the height left over, which keeps the apply button pinned
        // at the bottom.
        Box(Modifier.weight(1f)) {
            if (tab == "params") {
                // Receives the state map itself, so its writes recompose this screen and update
                // current at once.
                ByParamsTab(container = container, columns = columns)
            } else {
                // The applicability is an immutable value, so it flows down as a parameter and
                // comes back through onChange.
                ByApplicabilityTab(container = container, applicability = applicability, onChange = { applicability = it })
            }
        }

        // «Показать товары» — отдаём собранный фильтр наружу.
        Button(
            onClick = { onApply(current) },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = c.brick, contentColor = Color.White),
        ) {
            // With no conditions the button still applies the empty filter, labelled as showing
            // all products.
            Text(if (current.isEmpty) "Показать все товары" else "Показать товары (${current.count})", fontWeight = FontWeight.SemiBold)
        }
    }
}

// MARK: - Вкладка 1: По параметрам

@Composable
private fun ByParamsTab(container: AppContainer, columns: MutableMap<String, String>) {
    // picking, declared below, holds the whole FIELDS entry (column key, title, reference flag)
    // whose value dialog is open. Null means no dialog.
    val c = Theme.palette
    // Какое поле сейчас редактируем справочно (или null).
    var picking by remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }

    // Scrolls because the field list can be taller than the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        // Each FIELDS entry is destructured into the map key, the visible title and whether values
        // come from a reference list. The index only controls the extra spacing below.
        PartsSearchApi.FIELDS.forEachIndexed { idx, field ->
            val (column, title, isRef) = field
            // Reference fields take their value from the picker dialog. Plain fields are typed
            // straight into the map.
            if (isRef) {
                // Справочник — нажатие открывает список значений.
                FieldRowChooser(title, columns[column] ?: "") { picking = field }
            } else {
                Spacer(Modifier.height(6.dp))
                // Every keystroke writes into the map. Clearing the text stores an empty string
                // under the column rather than removing the key.
                SearchField(
                    value = columns[column] ?: "",
                    onValueChange = { columns[column] = it },
                    placeholder = title,
                )
            }
            // Дополнительный отступ после первого и седьмого поля.
            if (idx == 0 || idx == 6) Spacer(Modifier.height(10.dp))
        }
        // The year format is only a hint. The text goes into the map exactly as typed, with no
        // parsing on this screen.
        Text("Год — «2015» или отрезок «2015..2018».", color = c.inkSoft, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
    }

    // Drawn after the column and only while picking is set. onSelect stores the chosen value (an
    // empty string on reset) and closes the dialog by clearing picking.
    picking?.let { (column, title, _) ->
        ValuePickerDialog(
            container = container,
            column = column,
            title = title,
            current = columns[column] ?: "",
            columns = columns.toMap(),
            onDismiss = { picking = null },
            onSelect = { value ->
                columns[column] = value
                picking = null
            },
        )
    }
}

/**
 * A tappable card shared by both tabs. It shows the title, the current value only when it is
 * non-blank, and a chevron that marks it as opening a chooser.
 */
@Composable
internal fun FieldRowChooser(title: String, value: String, onClick: () -> Unit) {
    val c = Theme.palette
    Column(Modifier.fillMaxWidth().glassCard().clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = c.inkSoft, fontSize = 12.sp)
                if (value.isNotBlank()) Text(value, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = c.inkSoft)
        }
    }
}

/** Список значений колонки с поиском + ручной ввод. */
@Composable
private fun ValuePickerDialog(
    container: AppContainer,
    column: String,
    title: String,
    current: String,
    columns: Map<String, String>,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val c = Theme.palette
    var query by remember { mutableStateOf("") }
    var values by remember { mutableStateOf<List<String>>(emptyList()) }
    // loading starts true, so the first frame shows a spinner until the initial load with an empty
    // query finishes.
    var loading by remember { mutableStateOf(true) }

    // Дебаунс и загрузка значений — перезапускается при смене запроса.
    LaunchedEffect(query) {
        // LaunchedEffect cancels the running block whenever query changes. A keystroke during the
        // 300 ms delay therefore drops the pending request. For example, typing "a" then "b"
        // within 300 ms loads only "ab".
        loading = true
        delay(300)
        // Any failure becomes an empty list, so the dialog shows the not-found text with the
        // manual-entry option instead of an error.
        values = runCatching { PartsSearchApi.columnValues(container.apiClient, column, query) }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
        loading = false
    }

    // Confirm takes the trimmed query even when it is not in the list. It is disabled for blank
    // text, so a blank value can only be set through the reset button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Можно взять то, что ввели вручную, даже если нет в списке.
            TextButton(
                onClick = { onSelect(query.trim()) },
                enabled = query.isNotBlank(),
            ) { Text("Взять «${query.trim()}»", color = c.brick) }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Reset appears only when the field already has a value. It selects an empty
                // string rather than removing the column.
                if (current.isNotBlank()) {
                    TextButton(onClick = { onSelect("") }) { Text("Сбросить", color = c.danger) }
                }
                TextButton(onClick = onDismiss) { Text("Отмена", color = c.inkSoft) }
            }
        },
        title = { Text(title, color = c.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SearchField(query, { query = it }, "Поиск")
                // Order matters: while loading, the spinner replaces any previous list, so stale
                // results are never clickable.
                when {
                    loading -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = c.brick)
                    }
                    values.isEmpty() -> Text(
                        "Ничего не нашлось. Можно вписать значение вручную — поиск идёт по вхождению.",
                        color = c.inkSoft,
                        fontSize = 13.sp,
                    )
                    else -> LazyColumn(Modifier.height(260.dp)) {
                        items(values.size) { i ->
                            val v = values[i]
                            // The highlight uses exact string equality with the stored value, so a
                            // value typed by hand with different case is not marked.
                            val selected = v == current
                            Text(
                                v,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(v) }
                                    .padding(vertical = 10.dp, horizontal = 4.dp),
                                color = if (selected) c.brick else c.ink,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
            }
        },
        containerColor = c.surface,
    )
}

// MARK: - Вкладка 2: По применимости

@Composable
private fun ByApplicabilityTab(
    container: AppContainer,
    applicability: ProductFilter.Applicability?,
    onChange: (ProductFilter.Applicability?) -> Unit,
) {
    // picking names the open catalog dialog by one of five strings. error holds the message set by
    // the order guards below and shown above the fields.
    val c = Theme.palette
    var picking by remember { mutableStateOf<String?>(null) } // brand/model/generation/body/engine
    var error by remember { mutableStateOf<String?>(null) }
    // Each level is read from the applicability. All five are null when no applicability is set.
    val brand = applicability?.brand
    val model = applicability?.model
    val generation = applicability?.generation
    val body = applicability?.body
    val engine = applicability?.engine

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        error?.let { ErrorBanner(it) }
        Text(
            "Найдёт детали, которые подходят к этой машине, — даже снятые с другой. Марка обязательна, остальное уточняет.",
            modifier = Modifier.padding(bottom = 8.dp),
            color = c.inkSoft,
            fontSize = 12.sp,
        )

        // Brand is always selectable. Model needs a brand, generation needs a model, and body and
        // engine need only a brand. These guards keep the brand!! and model!! in the loader from
        // running on null.
        FieldRowChooser("Марка", brand?.name ?: "") { picking = "brand" }
        FieldRowChooser("Модель", model?.name ?: "") {
            if (brand != null) picking = "model" else error = "Сначала выберите марку."
        }
        FieldRowChooser("Поколение", generation?.name ?: "") {
            if (model != null) picking = "generation" else error = "Сначала выберите модель."
        }
        FieldRowChooser("Кузов", body?.name ?: "") {
            if (brand != null) picking = "body" else error = "Сначала выберите марку."
        }
        FieldRowChooser("Двигатель", engine?.name ?: "") {
            if (brand != null) picking = "engine" else error = "Сначала выберите марку."
        }

        // Sends null, which drops the brand and every refinement in one step.
        if (applicability != null) {
            TextButton(onClick = { onChange(null) }) {
                Text("Убрать применимость", color = c.inkSoft, fontSize = 13.sp)
            }
        }
    }

    // The same string picks the title, the loader and how the result is stored. The else branches
    // all stand for "engine".
    picking?.let { which ->
        CatalogPickerDialog(
            title = when (which) {
                "brand" -> "Марка"
                "model" -> "Модель"
                "generation" -> "Поколение"
                "body" -> "Кузов"
                else -> "Двигатель"
            },
            load = { q ->
                when (which) {
                    "brand" -> PartsSearchApi.brands(container.apiClient, q)
                    "model" -> PartsSearchApi.models(container.apiClient, brand!!.id, q)
                    "generation" -> PartsSearchApi.generations(container.apiClient, model!!.id, q)
                    "body" -> PartsSearchApi.bodies(container.apiClient, q)
                    else -> PartsSearchApi.engines(container.apiClient, q)
                }
            },
            onDismiss = { picking = null },
            onPick = { sel ->
                when (which) {
                    "brand" -> if (brand?.id != sel.id) onChange(ProductFilter.Applicability(brand = sel))
                    "model" -> if (applicability != null) onChange(applicability.copy(model = sel))
                    "generation" -> if (applicability != null) onChange(applicability.copy(generation = sel))
                    "body" -> if (applicability != null) onChange(applicability.copy(body = sel))
                    else -> if (applicability != null) onChange(applicability.copy(engine = sel))
                }
                picking = null
                error = null
            },
        )
    }
}

/** Выбор из справочника (марка/модель/…) с поиском. */
@Composable
private fun CatalogPickerDialog(
    title: String,
    load: suspend (String) -> List<CatalogRef>,
    onDismiss: () -> Unit,
    onPick: (CatalogRef) -> Unit,
) {
    val c = Theme.palette
    var query by remember { mutableStateOf("") }
    var items by remember { mutableStateOf<List<CatalogRef>>(emptyList()) }
    // Starts as loading so the first load, with an empty query, shows the spinner.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }

    // Uses the same 300 ms debounce as the value picker. The effect is keyed only on query, so a
    // new load lambda does not restart a load already in progress.
    LaunchedEffect(query) {
        loading = true
        delay(300)
        // A failure shows "Не удалось загрузить" instead of "nothing found".
        val result = runCatching { load(query) }.onFailure { if (it is CancellationException) throw it }
        failed = result.isFailure
        items = result.getOrDefault(emptyList())
        loading = false
    }

    // The only button closes the dialog. A choice is made by tapping a row, and the caller closes
    // the dialog in onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть", color = c.brick) } },
        title = { Text(title, color = c.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SearchField(query, { query = it }, "Поиск")
                when {
                    loading -> Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = c.brick)
                    }
                    failed -> Text("Не удалось загрузить", color = c.inkSoft, fontSize = 13.sp)
                    items.isEmpty() -> Text("Ничего не нашлось", color = c.inkSoft, fontSize = 13.sp)
                    else -> LazyColumn(Modifier.height(260.dp)) {
                        // Rows are keyed by catalog id. Compose requires these keys to be unique
                        // within one list, so the loader must not return the same id twice.
                        items(items.size, key = { items[it].id }) { i ->
                            val r = items[i]
                            Text(
                                r.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPick(r) }
                                    .padding(vertical = 10.dp, horizontal = 4.dp),
                                color = c.ink,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
            }
        },
        containerColor = c.surface,
    )
}
