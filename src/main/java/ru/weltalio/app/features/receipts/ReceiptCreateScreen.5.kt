/*
 * Shows a bottom sheet for choosing an existing donor or creating a new one, with four modes held
 * in local state: LIST, CREATE, PICK_BRAND and PICK_MODEL. Two LaunchedEffects load data through
 * ReceiptsApi. One reloads donors whenever the search text changes. The other loads brands or
 * models only while a catalog mode is open. The brand and model chosen in the catalog modes feed
 * back into the create form. Submitting that form posts a DonorCreate and then passes a locally
 * built DonorOption to onPick.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.Theme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DonorPickerSheet(
    container: AppContainer,
    option: SupplyOption?,
    onDismiss: () -> Unit,
    onPick: (DonorOption) -> Unit,
) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // The mode picks the title, whether the header shows a back action, which body is drawn, and
    // whether the catalog effect does any work.
    var mode by remember { mutableStateOf(DonorPickerMode.LIST) }
    var query by remember { mutableStateOf("") }
    // Keeps the last successful donor list, because a failed load falls back to the current value
    // instead of clearing it.
    var donors by remember { mutableStateOf(listOf<DonorOption>()) }
    var donorLoading by remember { mutableStateOf(false) }
    // The brand and model are remembered at sheet level, so they survive switching between CREATE
    // and the catalog modes and can go into the create payload.
    var carBrand by remember { mutableStateOf<CatalogOption?>(null) }
    var carModel by remember { mutableStateOf<CatalogOption?>(null) }

    // Поля формы создания нового донора
    var newName by remember { mutableStateOf("") }
    var newPhone by remember { mutableStateOf("") }
    var newEmail by remember { mutableStateOf("") }
    var newNote by remember { mutableStateOf("") }
    // While a create request is in flight, this blocks repeat submits and changes the button
    // caption; createError is shown under the form.
    var creating by remember { mutableStateOf(false) }
    var createError by remember { mutableStateOf<String?>(null) }
    var catalogQuery by remember { mutableStateOf("") }
    var catalog by remember { mutableStateOf(listOf<CatalogOption>()) }
    var catalogLoading by remember { mutableStateOf(false) }

    // The effect restarts on every query change and cancels the previous run, so the 300 ms delay
    // works as a debounce. Typing "a" then "ab" quickly sends only the request for "ab", and an
    // empty query loads at once.
    LaunchedEffect(query) {
        donorLoading = true
        if (query.isNotEmpty()) delay(300)
        // A CancellationException from a superseded run is rethrown so it is not treated as a
        // failed load; any other error keeps the previous donors.
        donors = runCatching { ReceiptsApi.donorOptions(container.apiClient, query) }
            .onFailure { if (it is CancellationException) throw it }.getOrDefault(donors)
        donorLoading = false
    }
    // Загрузка каталога для под-экранов PICK_BRAND/PICK_MODEL — список марок/моделей в catalog,
    // с debounce на поиск по catalogQuery.
    LaunchedEffect(mode, catalogQuery) {
        // In LIST and CREATE this effect returns at once and leaves catalog and catalogLoading as
        // they are.
        if (mode != DonorPickerMode.PICK_BRAND && mode != DonorPickerMode.PICK_MODEL) return@LaunchedEffect
        catalogLoading = true
        // This is the same 300 ms debounce as the donor search, keyed here on catalogQuery.
        if (catalogQuery.isNotEmpty()) delay(300)
        // Models are requested for the brand chosen in PICK_BRAND. Any non-cancellation failure
        // empties the list, unlike the donor load, which keeps its old data.
        catalog = runCatching {
            if (mode == DonorPickerMode.PICK_BRAND)
                ReceiptsApi.carBrands(container.apiClient, catalogQuery)
            else
                ReceiptsApi.carModels(container.apiClient, carBrand?.id ?: 0, catalogQuery)
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
        catalogLoading = false
    }

    val title = when (mode) {
        DonorPickerMode.LIST -> "Донор"
        DonorPickerMode.CREATE -> "Новый донор"
        DonorPickerMode.PICK_BRAND -> "Марка"
        DonorPickerMode.PICK_MODEL -> "Модель"
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.surface) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .imePadding()
                .padding(bottom = 24.dp),
        ) {
            // Every mode except LIST gets a back action, and that action jumps straight to LIST,
            // even from PICK_MODEL, instead of stepping back to CREATE.
            SheetHeader(
                hasBack = mode != DonorPickerMode.LIST,
                title = title,
                onDismiss = onDismiss,
            ) { mode = DonorPickerMode.LIST }
            Spacer(Modifier.height(10.dp))

            when (mode) {
                // 1. выбор донора из существующих
                DonorPickerMode.LIST -> Column {
                    SearchField(query, { query = it }, "Email, телефон или имя")
                    Spacer(Modifier.height(8.dp))
                    // Server results are filtered again on the device: a donor stays if its name
                    // or sub contains the query, ignoring case. For example, "ива" keeps "Иван
                    // Иванов".
                    val filtered = donors.filter {
                        query.isEmpty() || it.name.contains(query, true)
                            || it.sub.contains(query, true)
                    }
                    ListOrEmpty(
                        items = filtered,
                        isLoading = donorLoading,
                        emptyText = "Ничего не найдено. Создайте нового донора ниже.",
                        key = { it.name },
                    ) { d ->
                        OptionRow(d.name, d.sub) { onPick(d) }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "＋ Новый донор →",
                        style = MAppType.BodyStrong(),
                        color = palette.blue,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                haptics.tap()
                                // Clearing the query restarts the donor effect, so the list starts
                                // unfiltered the next time it is shown.
                                query = ""
                                mode = DonorPickerMode.CREATE
                            },
                    )
                }
                // 2. создание нового донора: имя, телефон, email, комментарий, марка и модель
                DonorPickerMode.CREATE -> Column {
                    FormField("Имя и фамилия", newName, { newName = it }, placeholder = "Например: Иван Иванов")
                    Spacer(Modifier.height(8.dp))
                    FormField("Телефон", newPhone, { newPhone = it }, placeholder = "+7", keyboardType = KeyboardType.Phone)
                    Spacer(Modifier.height(8.dp))
                    FormField("Эл. почта", newEmail, { newEmail = it }, placeholder = "name@mail.example", keyboardType = KeyboardType.Email)
                    Spacer(Modifier.height(8.dp))
                    FormField("Комментарий", newNote, { newNote = it }, height = 72.dp)
                    Spacer(Modifier.height(8.dp))
                    // The label joins the brand name and the model name with a space, so "Kia" and
                    // "Rio" give "Kia Rio". A brand with no model shows just "Kia", and no brand
                    // shows the placeholder.
                    OptionRow(
                        carBrand?.let { b -> listOfNotNull(b.name, carModel?.name).joinToString(" ") }
                            ?: "Марка и модель",
                    ) {
                        haptics.tap()
                        // The query and list are reset before switching, so the brand screen never
                        // briefly shows stale models. The mode change starts the catalog effect.
                        catalogQuery = ""
                        catalog = emptyList()
                        mode = DonorPickerMode.PICK_BRAND
                    }
                    createError?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, style = MAppType.Body(), color = palette.text3)
                    }
                    Spacer(Modifier.height(14.dp))
                    PrimaryButton(
                        title = if (creating) "Создание…" else "Создать донора",
                    ) {
                        // Taps are ignored while a request is running, so only one donor is
                        // created per submit.
                        if (creating) return@PrimaryButton
                        creating = true
                        createError = null
                        scope.launch {
                            // partNumbers holds the supply option's name, or is empty when option
                            // is null.
                            val payload = DonorCreate(
                                name = newName, phone = newPhone,
                                email = newEmail, note = newNote,
                                replacesRequestId = null,
                                brand = carBrand?.id, model = carModel?.id,
                                partNumbers = listOfNotNull(option?.name),
                            )
                            // The createDonor result is not read. The DonorOption sent to onPick
                            // is built from the typed name, or "Новый донор" when that is empty.
                            runCatching {
                                ReceiptsApi.createDonor(container.apiClient, payload)
                            }.onSuccess {
                                creating = false
                                onPick(
                                    DonorOption(
                                        name = newName.ifEmpty { "Новый донор" },
                                        sub = "создан из приёмки",
                                    )
                                )
                            }.onFailure { e ->
                                creating = false
                                // Resetting creating lets the user fix the form and press the
                                // button again after seeing the message.
                                createError = e.message ?: "Не удалось создать донора"
                            }
                        }
                    }
                }
                // 3. выбор марки, затем модели выбранной марки
                DonorPickerMode.PICK_BRAND,
                DonorPickerMode.PICK_MODEL -> Column {
                    val isBrand = mode == DonorPickerMode.PICK_BRAND
                    val all = catalog
                    // Results are also filtered locally by catalogQuery, ignoring case, on top of
                    // the filtered request.
                    val shown = if (catalogQuery.isEmpty()) all
                        else all.filter { it.name.contains(catalogQuery, true) }
                    SearchField(catalogQuery, { catalogQuery = it }, if (isBrand) "Найти марку" else "Найти модель")
                    Spacer(Modifier.height(6.dp))
                    ListOrEmpty(
                        items = shown,
                        isLoading = catalogLoading,
                        emptyText = if (isBrand) "Марки не найдены" else "Для этой марки пока нет моделей",
                        key = { it.name },
                        height = 260.dp,
                    ) { u ->
                        OptionRow(u.name, selected = !isBrand && carModel?.name == u.name) {
                            haptics.tap()
                            // Picking a brand clears the model, the query and the list before
                            // PICK_MODEL starts. The effect then loads models for the new brand.
                            if (isBrand) {
                                carBrand = u
                                carModel = null
                                catalogQuery = ""
                                catalog = emptyList()
                                mode = DonorPickerMode.PICK_MODEL
                            } else carModel = u
                        }
                    }
                    // "Готово" appears only after a model is picked, and it returns to CREATE with
                    // both selections kept.
                    if (!isBrand && carModel != null) {
                        Spacer(Modifier.height(10.dp))
                        PrimaryButton("Готово") { mode = DonorPickerMode.CREATE }
                    }
                }
            }
        }
    }
}
