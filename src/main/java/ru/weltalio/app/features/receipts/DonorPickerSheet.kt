/*
 * Shows a bottom sheet where the user picks a donor from a server-searched list or fills in a form
 * to create one, with brand and model chosen from server catalogs. All state is held by
 * DonorPickerSheet in remembered MutableStates and passed down to the content and row helpers,
 * which read and write it directly. A single mode value (LIST, CREATE, PICK_BRAND or PICK_MODEL)
 * decides which screen renders, and the header back button steps from a picker to CREATE, then to
 * LIST, then closes the sheet. Two LaunchedEffects load donors and catalog entries through
 * ReceiptsApi and debounce typed queries. Tapping an existing donor calls onPick, and the create
 * form goes through createDonor with the same callback.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CarRepair
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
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
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.Theme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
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
 * Выбор донора поставки [option]: поиск среди доноров и создание нового (марка, модель, год,
 * стоимость, VIN).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DonorPickerSheet(
    container: AppContainer,
    option: SupplyOption?,
    onDismiss: () -> Unit,
    onPick: (DonorOption) -> Unit,
) {
    val palette = Theme.palette
    // This scope is only handed to createDonor, so the create request runs outside the two keyed
    // effects and is not cancelled when the queries change.
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // Mode drives two things: which branch donorPickerSheetContent renders, and whether the
    // catalog effect loads brands, loads models or does nothing.
    val mode = remember { mutableStateOf(DonorPickerMode.LIST) }
    val query = remember { mutableStateOf("") }
    val donors = remember { mutableStateOf(listOf<DonorOption>()) }
    val donorLoading = remember { mutableStateOf(false) }
    // The form fields live at this level rather than inside the CREATE branch. Because of that,
    // they keep their values while the user visits a picker and comes back, for as long as the
    // sheet stays composed.
    val carBrand = remember { mutableStateOf<CatalogOption?>(null) }
    val carModel = remember { mutableStateOf<CatalogOption?>(null) }
    val year = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val vin = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // Both are passed to createDonor as submittingState and errorState. creating drives the Create
    // button's loading indicator, and a non-null createError is shown above that button.
    val creating = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    val catalogQuery = remember { mutableStateOf("") }
    val catalog = remember { mutableStateOf(listOf<CatalogOption>()) }
    val catalogLoading = remember { mutableStateOf(false) }

    // Keyed only on the query text, so the first composition triggers a load with an empty query.
    LaunchedEffect(query.value) {
        donorLoading.value = true
        // Changing the query restarts this effect and cancels the pending run, so the 300 ms delay
        // works as a debounce. An empty query loads at once. On failure the previous list is kept.
        if (query.value.isNotEmpty()) delay(300)
        // Rethrowing CancellationException lets a superseded run stop at this point. Otherwise
        // runCatching would swallow it, and the stale run would overwrite donors and clear
        // donorLoading after its replacement had already started.
        donors.value = runCatching { ReceiptsApi.donorOptions(container.apiClient, query.value) }
            .onFailure { if (it is CancellationException) throw it }.getOrDefault(donors.value)
        donorLoading.value = false
    }
    // Каталог для PICK_BRAND/PICK_MODEL с debounce на поиск; ключ mode перезагружает его при
    // переходе от марок к моделям.
    LaunchedEffect(mode.value, catalogQuery.value) {
        val m = mode.value
        // Outside the two picker modes the effect exits without touching catalog or
        // catalogLoading. The old entries stay in state until a picker row in CREATE clears them.
        if (m != DonorPickerMode.PICK_BRAND && m != DonorPickerMode.PICK_MODEL) return@LaunchedEffect
        catalogLoading.value = true
        if (catalogQuery.value.isNotEmpty()) delay(300)
        // On failure this effect falls back to an empty list, unlike the donor effect, which keeps
        // the previous donors.
        catalog.value = runCatching {
            // Brands are searched by text alone. Models are searched within the currently chosen
            // brand's id.
            if (m == DonorPickerMode.PICK_BRAND) ReceiptsApi.carBrands(container.apiClient, catalogQuery.value)
            else ReceiptsApi.carModels(container.apiClient, carBrand.value?.id ?: 0, catalogQuery.value)
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
        catalogLoading.value = false
    }

    // Derived here and passed down as a plain string. The when covers all four modes, so adding a
    // mode without a title will not compile.
    val title = when (mode.value) {
        DonorPickerMode.LIST -> "Донор"
        DonorPickerMode.CREATE -> "Новый донор"
        DonorPickerMode.PICK_BRAND -> "Марка"
        DonorPickerMode.PICK_MODEL -> "Модель"
    }

    // A swipe or an outside tap closes the sheet straight away from any mode, while the header
    // back button only steps back one level.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = palette.surface) {
        // Arguments are positional, and many share the type MutableState<String> or
        // MutableState<Boolean>, so swapping two of them still compiles. Their order must match
        // the parameter list. Here onPick becomes onDonorSelected and onDismiss becomes onBack.
        donorPickerSheetContent(
            option, palette, onPick, scope, container, haptics, onDismiss, title, mode, catalogQuery,
            query, donorLoading, donors, carBrand, carModel, year, price, vin, note, createError,
            creating, catalogLoading, catalog,
        )
    }
}

// Body of the donor picker bottom sheet: header, donor list, new donor form and brand/model pickers.
@Composable
private fun ColumnScope.donorPickerSheetContent(
    option: SupplyOption?,
    palette: ThemePalette,
    onDonorSelected: (DonorOption) -> Unit,
    scope: CoroutineScope,
    container: AppContainer,
    haptics: Haptics,
    onBack: () -> Unit,
    title: String,
    modeState: MutableState<DonorPickerMode>,
    catalogQueryState: MutableState<String>,
    donorQueryState: MutableState<String>,
    donorsLoadingState: MutableState<Boolean>,
    donorsState: MutableState<List<DonorOption>>,
    brandState: MutableState<CatalogOption?>,
    modelState: MutableState<CatalogOption?>,
    yearState: MutableState<String>,
    priceState: MutableState<String>,
    vinState: MutableState<String>,
    noteState: MutableState<String>,
    errorState: MutableState<String?>,
    submittingState: MutableState<Boolean>,
    catalogLoadingState: MutableState<Boolean>,
    catalogState: MutableState<List<CatalogOption>>,
) {
    // The bottom padding is added on top of the 16 dp already applied on every side, giving 40 dp
    // below the content.
    Column(
        modifier = Modifier
            .padding(16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header bar
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Steps back one level through donorPickerSheetBack. The sheet itself is dismissed
            // only from LIST.
            TextButton(onClick = { donorPickerSheetBack(onBack, modeState, catalogQueryState) }) {
                donorPickerSheetBackIcon(palette)
            }
            // The weight lets the title take all the width between the two buttons. Because both
            // side buttons are the same size, the centred text sits in the middle of the sheet.
            Text(
                title,
                color = palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            // Disabled placeholder that balances the back button width
            TextButton(onClick = {}, enabled = false) {
                donorPickerSheetBalanceIcon()
            }
        }

        when (modeState.value) {
            DonorPickerMode.LIST -> {
                // "Новый донор" button shown only when a supply is selected.
                if (option != null) {
                    // Tapping switches to CREATE. The form keeps any values left from an earlier
                    // visit, since its state is held by the parent.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .glassCard()
                            .clickable {
                                modeState.value = DonorPickerMode.CREATE
                            }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null, tint = palette.accent, modifier = Modifier.size(18.dp))
                        Text(
                            "Новый донор (в поставку «${option.name}»)",
                            color = palette.accent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                } else {
                    Text(
                        "Чтобы создать донора, сначала выберите поставку",
                        color = palette.inkSoft,
                        fontSize = 12.sp,
                    )
                }

                // Each keystroke writes the query, which restarts the donor effect and its 300 ms
                // wait.
                SearchField(
                    donorQueryState.value,
                    { donorQueryState.value = it },
                    "Номер, марка, модель",
                )
                // The spinner appears only while loading with nothing to show. When results are
                // refreshed, the old list stays visible and no spinner is drawn.
                if (donorsLoadingState.value && donorsState.value.isEmpty()) donorPickerSheetLoading(palette)
                // The height cap keeps a long list scrollable inside the sheet. Keys come from the
                // donor id, and Compose throws if two items in one list share a key.
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(donorsState.value, key = { it.id }) { donor ->
                        donorPickerSheetDonorRow(donor, palette, onDonorSelected)
                    }
                }
            }

            DonorPickerMode.CREATE -> {
                SectionTitle("Автомобиль")
                // Clearing the query and the list before switching mode stops entries from a
                // previous catalog from appearing while the new one loads. The mode change itself
                // restarts the catalog effect.
                LabeledPickerRow(
                    label = "Марка",
                    value = brandState.value?.name,
                    onClick = {
                        catalogQueryState.value = ""
                        catalogState.value = emptyList()
                        modeState.value = DonorPickerMode.PICK_BRAND
                    },
                )
                // The row is disabled until a brand is chosen, and the click handler checks the
                // brand again before opening the model picker.
                LabeledPickerRow(
                    label = "Модель",
                    value = modelState.value?.name,
                    enabled = brandState.value != null,
                    onClick = {
                        if (brandState.value != null) {
                            catalogQueryState.value = ""
                            catalogState.value = emptyList()
                            modeState.value = DonorPickerMode.PICK_MODEL
                        }
                    },
                )
                // The year is kept as raw text. The numeric keyboard is only an input hint, and
                // the value is handed to createDonor as typed.
                EditField(
                    "Год выпуска",
                    yearState.value,
                    keyboardType = KeyboardType.Number,
                ) { yearState.value = it }

                SectionTitle("Донор")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Поставка", color = palette.inkSoft, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    // Shows a dash when no supply is selected, although this form is only
                    // reachable from LIST when one is.
                    Text(option?.name ?: "—", color = palette.ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                EditField(
                    "Стоимость, ₽",
                    priceState.value,
                    keyboardType = KeyboardType.Decimal,
                ) { priceState.value = it }
                // Every edit is stored in upper case, so vinState never holds lower-case letters
                // that came from typing.
                EditField(
                    "VIN",
                    vinState.value,
                ) { vinState.value = it.uppercase() }
                EditField("Заметка", noteState.value) { noteState.value = it }

                errorState.value?.let {
                    Text(it, color = palette.danger, fontSize = 13.sp)
                }

                // Only brand and model gate the button. Year, price, VIN and note are not checked
                // here.
                val canCreate = brandState.value != null && modelState.value != null
                // createDonor receives the supply option, the form states and onDonorSelected, and
                // it reports progress and errors through submittingState and errorState.
                PrimaryButton(
                    text = "Создать",
                    onClick = {
                        createDonor(option, scope, brandState, modelState, submittingState, errorState, container, haptics, onDonorSelected, yearState, priceState, vinState, noteState)
                    },
                    enabled = canCreate,
                    loading = submittingState.value,
                )
            }

            // Both pickers share this UI. Which catalog fills catalogState depends on the mode key
            // of the catalog effect.
            DonorPickerMode.PICK_BRAND, DonorPickerMode.PICK_MODEL -> {
                SearchField(catalogQueryState.value, { catalogQueryState.value = it }, "Поиск")
                if (catalogLoadingState.value && catalogState.value.isEmpty()) donorPickerSheetLoading(palette)
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(catalogState.value, key = { it.id }) { item ->
                        donorPickerSheetCatalogRow(item, palette, modeState, brandState, modelState, catalogQueryState)
                    }
                }
            }
        }
    }
}

/**
 * Handles a tap in either picker by writing the chosen entry into brand or model and returning to
 * CREATE.
 */
@Composable
private fun donorPickerSheetCatalogRow(
    item: CatalogOption,
    palette: ThemePalette,
    mode: MutableState<DonorPickerMode>,
    brand: MutableState<CatalogOption?>,
    model: MutableState<CatalogOption?>,
    catalogQuery: MutableState<String>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .glassCard()
            .clickable {
                when (mode.value) {
                    DonorPickerMode.PICK_BRAND -> {
                        // A model belongs to its brand, so switching brands drops it. For example,
                        // with brand 5 and some model set, tapping brand 7 clears the model, while
                        // tapping brand 5 again keeps it.
                        if (brand.value?.id != item.id) model.value = null
                        brand.value = item
                        mode.value = DonorPickerMode.CREATE
                    }
                    DonorPickerMode.PICK_MODEL -> {
                        // Only the model changes here. The brand stays as it was, and it was used
                        // to filter this list.
                        model.value = item
                        mode.value = DonorPickerMode.CREATE
                    }
                    else -> Unit
                }
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon only reflects whether a logo path exists. The asset itself is not loaded here.
        Icon(if (item.logoAssetPath != null) Icons.Default.Image else Icons.Default.CarRepair, contentDescription = null, tint = palette.inkSoft, modifier = Modifier.size(18.dp))
        Text(item.name, color = palette.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun donorPickerSheetLoading(palette: ThemePalette) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = palette.accent)
    }
}

/**
 * Each row selects its donor directly through onDonorSelected, without a confirmation step.
 */
@Composable
private fun donorPickerSheetDonorRow(
    donor: DonorOption,
    palette: ThemePalette,
    onDonorSelected: (DonorOption) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .glassCard()
            .clickable { onDonorSelected(donor) }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // listOfNotNull drops missing names. For example, donorNumber 12 with brandName "A" and a
        // null modelName gives "№12 · A".
        Text("№${donor.donorNumber} · ${listOfNotNull(donor.brandName, donor.modelName).joinToString(" ")}", color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null year renders as an empty line, which keeps every row the same height.
        Text(donor.year?.toString().orEmpty(), color = palette.inkSoft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Back navigation follows a fixed ladder: a picker returns to CREATE, CREATE returns to LIST, and
 * LIST calls onBack.
 */
private fun donorPickerSheetBack(
    onBack: () -> Unit,
    mode: MutableState<DonorPickerMode>,
    catalogQuery: MutableState<String>,
) {
    when (mode.value) {
        DonorPickerMode.PICK_BRAND, DonorPickerMode.PICK_MODEL -> {
            mode.value = DonorPickerMode.CREATE
            // Clearing the query means the next picker opened starts unfiltered.
            catalogQuery.value = ""
        }
        DonorPickerMode.CREATE -> mode.value = DonorPickerMode.LIST
        DonorPickerMode.LIST -> onBack()
    }
}

@Composable
private fun donorPickerSheetBackIcon(palette: ThemePalette) {
    // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = palette.ink)
}

@Composable
private fun donorPickerSheetBalanceIcon() {
    // The icon is transparent but still takes up the same size as the back icon, which keeps the
    // title centred.
    Icon(Icons.Default.Close, contentDescription = "X", tint = Color.Transparent)
}
