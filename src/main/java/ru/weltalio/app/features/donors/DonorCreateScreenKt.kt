/*
 * Collects everything needed to register a new donor car: a supply, catalog references (brand,
 * model, generation, body, engine), free-text and picker fields, an optional cost and a batch of
 * photos. All input lives in remembered state inside one composable, and the "Создать" button
 * passes a snapshot of it to `submit` together with setters for `error` and `stage`. While `stage`
 * is not `CreateStage.Idle`, almost every control is disabled and the button shows progress.
 * Catalog choices are ordered brand → model → generation, and picking a different parent clears
 * its children. Closing goes through `requestClose`, which gets the `dirty` flag and can open a
 * confirmation dialog before `onCancel` runs.
 */
package ru.weltalio.app.features.donors

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.photoPickLimit
import ru.weltalio.app.features.camera.rememberPhoneCameraSeries
import ru.weltalio.app.features.products.CatalogRef
import ru.weltalio.app.features.products.FieldRowChooser as CatalogRow
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.features.products.LabeledPicker
import ru.weltalio.app.features.products.PartsSearchApi
import ru.weltalio.app.features.receipts.ReceiptsApi
import ru.weltalio.app.features.receipts.SupplyOption
import ru.weltalio.app.features.receipts.SupplyPickerSheet
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Screen for creating a donor; `onCancel` leaves without saving and `onCreated` receives the new
 * donor id once `submit` reports success. `container` supplies the API client for supplies,
 * catalog search and creation, plus the auth store that gates the cost section.
 */
@Composable
fun DonorCreateScreen(container: AppContainer, onCancel: () -> Unit, onCreated: (donorId: Int) -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val granted by container.authStore.granted.collectAsState()
    // The permission set is collected as state, so a change in grants shows or hides the cost
    // section and changes the flag passed to `submit`.
    val canCostView = "donor.cost_view" in granted

    // Stays null until the first-supply fetch below fills it or the user picks one in
    // `SupplyPickerSheet`; a null supply blocks submission.
    var supply by remember { mutableStateOf<SupplyOption?>(null) }
    var showSupplyPicker by remember { mutableStateOf(false) }

    // Brand, model and generation form a chain: model search is scoped by `brand.id`, and
    // generation search by `model.id`. The pick handler at the bottom clears the lower levels when
    // a parent changes.
    var brand by remember { mutableStateOf<CatalogRef?>(null) }
    var model by remember { mutableStateOf<CatalogRef?>(null) }
    var generation by remember { mutableStateOf<CatalogRef?>(null) }
    var body by remember { mutableStateOf<CatalogRef?>(null) }
    var engine by remember { mutableStateOf<CatalogRef?>(null) }
    // Какой справочник сейчас открыт: "brand", "model", "generation", "body", "engine".
    var activeField by remember { mutableStateOf<String?>(null) }

    var year by remember { mutableStateOf("") }
    var machineNumber by remember { mutableStateOf("") }
    var vin by remember { mutableStateOf("") }
    var modification by remember { mutableStateOf("") }
    var complectation by remember { mutableStateOf("") }
    var color by remember { mutableStateOf("") }
    var paintCode by remember { mutableStateOf("") }
    // Steering is stored as a code, "left" or "right", and the picker shows the label. "left" is
    // the default, so `dirty` treats only "right" as user input.
    var steering by remember { mutableStateOf("left") }
    // An empty drivetrain or transmission means nothing has been chosen yet; the pickers then show
    // "—" because no option code matches.
    var drivetrain by remember { mutableStateOf("") }
    var transmission by remember { mutableStateOf("") }
    var transmissionModel by remember { mutableStateOf("") }
    var mileage by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var cost by remember { mutableStateOf("") }

    // Photos in the order they were added. The hint under the strip says the first one becomes the
    // main photo of the card.
    var photos by remember { mutableStateOf(listOf<PendingPhoto>()) }
    // Running key counter for `PendingPhoto`. It starts at 1 and only grows, so keys are not
    // reused after a removal. For example, picking 2 photos gives keys 1 and 2, and picking 3 more
    // gives 3, 4 and 5. Removing key 2 and adding one more photo gives key 6.
    val photoCount = remember { mutableIntStateOf(1) }
    var showCamera by remember { mutableStateOf(false) }
    // Idle until `submit` moves it through its `onStage` callback. The code below handles
    // `Photos(done, total)` and `Creating`, and any non-Idle value counts as in progress.
    var stage by remember { mutableStateOf<CreateStage>(CreateStage.Idle) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCloseDialog by remember { mutableStateOf(false) }

    // Derived on every recomposition; it disables editing, cancel, photo buttons and catalog rows
    // while a creation is running.
    val creating = stage != CreateStage.Idle

    // Keyed on Unit, so it runs when the screen enters composition. The guard skips the network
    // call if a supply is already set when the effect starts.
    LaunchedEffect(Unit) {
        if (supply != null) return@LaunchedEffect
        // По умолчанию — первая поставка из списка; при ошибке поставка остаётся пустой.
        val supplies = runCatching { ReceiptsApi.supplies(container.apiClient) }.getOrNull()
        supply = supplies?.firstOrNull()
    }

    fun addUris(uris: List<Uri>) {
        // Keys continue from the counter. With `photoCount` = 4 and two URIs, the new photos get
        // keys 4 and 5 before the counter moves to 6.
        val toAdd = uris.mapIndexed { i, uri -> PendingPhoto(photoCount.intValue + i, uri) }
        // An empty result (for example a cancelled picker) changes neither the list nor the
        // counter.
        if (toAdd.isNotEmpty()) {
            photos = photos + toAdd
            photoCount.intValue += toAdd.size
        }
    }

    // Gallery picker allowing several images, with the per-pick cap coming from
    // `photoPickLimit()`; its result goes through the same `addUris` path as camera shots.
    val pickMultiple = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(photoPickLimit()),
    ) { uris -> addUris(uris) }

    // The first callback receives the URIs of the captured series. The second runs when the series
    // produces no new shots and only sets an explanatory error asking the user to tap again.
    val cameraSeries = rememberPhoneCameraSeries(
        { uris -> addUris(uris) },
        {
            error = "Новых снимков не нашёл — если кадры сделаны, нажмите ещё раз"
        },
    )

    // Surrounding spaces are ignored. " 2015 " parses to 2015, while "20a5" or an empty field
    // gives null.
    val yearValue = year.trim().toIntOrNull()
    // Both ends are inclusive: 1900 and 2100 pass, 1899 fails, and a null value fails too.
    val yearOk = yearValue != null && yearValue in 1900..2100
    // Only an upper length bound after trimming, so an empty VIN is accepted and an 18-character
    // one blocks submission.
    val vinOk = vin.trim().length <= 17
    // A model is required and must have a positive id; a null model or id 0 both fail. Generation,
    // body, engine and all text fields other than the year are optional here.
    val canSubmit = !creating && supply != null && brand != null &&
        (model?.id ?: 0) > 0 && yearOk && vinOk

    // Есть ли несохранённый ввод — тогда закрытие спрашивает подтверждение.
    val dirty = photos.isNotEmpty() || brand != null || year.isNotBlank() || vin.isNotBlank() ||
        machineNumber.isNotBlank() || note.isNotBlank() || comment.isNotBlank() ||
        color.isNotBlank() || mileage.isNotBlank() || modification.isNotBlank() ||
        complectation.isNotBlank() || paintCode.isNotBlank() || transmissionModel.isNotBlank() ||
        cost.isNotBlank() || body != null || engine != null ||
        steering != "left" || drivetrain.isNotEmpty() || transmission.isNotEmpty()

    // `done` is zero-based, so `Photos(0, 3)` reads "Фото 1 из 3…". The else branch covers Idle,
    // but this text is only shown while `creating` is true.
    val stageText = when (val s = stage) {
        is CreateStage.Photos -> "Фото ${s.done + 1} из ${s.total}…"
        CreateStage.Creating -> "Завожу…"
        else -> "Создать"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `requestClose` gets the in-progress and dirty flags, `onCancel`, and a setter for
            // `showCloseDialog`, so it can close directly or ask first. The button itself is
            // disabled during creation.
            TextButton(
                onClick = { requestClose(creating, dirty, onCancel) { showCloseDialog = it } },
                enabled = !creating,
            ) {
                Text(
                    "Отмена",
                    color = if (creating) palette.inkSoft else palette.accent,
                )
            }
            Text(
                "Новый донор",
                modifier = Modifier.weight(1f),
                color = palette.ink,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif,
                textAlign = TextAlign.Center,
            )
            // Passes the current value of every field plus `canSubmit`, callbacks for `error` and
            // `stage`, the coroutine scope and `onCreated`. The values are captured when the click
            // happens, so edits made afterwards do not reach that call.
            TextButton(
                onClick = {
                    submit(
                        canSubmit, scope, supply, brand, model, { error = it }, { stage = it },
                        yearValue, canCostView, container, context, onCreated,
                        machineNumber, vin, modification, complectation, color, paintCode,
                        steering, drivetrain, transmission, transmissionModel, comment, note,
                        generation, body, engine, mileage, cost, photos,
                    )
                },
                enabled = canSubmit,
            ) {
                // During creation the button label is replaced by a small spinner and `stageText`;
                // it is disabled anyway, because `canSubmit` requires `!creating`.
                if (creating) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = palette.accent,
                            strokeWidth = 2.dp,
                        )
                        Text(
                            stageText,
                            color = palette.accent,
                            fontSize = 13.sp,
                        )
                    }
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
            // A single error line above the form. The camera button clears it, and so do picking a
            // supply or a catalog entry; the catalog rows and `submit` set it.
            error?.let {
                Text(it, color = palette.danger, fontSize = 13.sp)
            }

            // The header shows the count once there is at least one photo, for example "Фото · 3".
            SectionTitle(if (photos.isEmpty()) "Фото" else "Фото · ${photos.size}")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (photos.isEmpty()) {
                    Text(
                        "Снимите машину или выберите снимки из галереи — можно сразу пачкой. Они уйдут на сервер, как только машина будет заведена.",
                        color = palette.inkSoft,
                        fontSize = 12.sp,
                    )
                } else {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Stable keys from `photoCount` keep the other thumbnails in place when
                        // one is removed. `photos - photo` drops the first element equal to it.
                        items(photos, key = { it.key }) { photo ->
                            PendingPhotoThumb(photo, enabled = !creating, onRemove = { photos = photos - photo })
                        }
                    }
                    Text(
                        "Первый снимок станет главным в карточке.",
                        color = palette.inkSoft,
                        fontSize = 12.sp,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PhotoAddButton(
                        Icons.Default.PhotoCamera,
                        "Сфотографировать",
                        !creating,
                        Modifier.weight(1f),
                    ) {
                        // The old message is cleared first, so a "no new shots" message after this
                        // tap belongs to this attempt.
                        error = null
                        cameraSeries()
                    }
                    PhotoAddButton(
                        Icons.Default.PhotoLibrary,
                        "Из галереи",
                        !creating,
                        Modifier.weight(1f),
                    ) {
                        // `ImageOnly` restricts the system picker to images; videos cannot be
                        // selected.
                        pickMultiple.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                            ),
                        )
                    }
                }
            }

            SectionTitle("Поставка")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Opens the supply sheet unless a creation is running; the row shows an empty
                // value while no supply is set.
                CatalogRow("Поставка", supply?.name ?: "") {
                    if (!creating) showSupplyPicker = true
                }
                if (supply == null) {
                    Text(
                        "Машина всегда приходит в поставку — выберите её или заведите новую.",
                        color = palette.warning,
                        fontSize = 12.sp,
                    )
                }
            }

            SectionTitle("Автомобиль")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Brand has no prerequisite. The pick handler decides whether the current model
                // and generation survive the change.
                CatalogRow("Марка", brand?.name ?: "") {
                    if (!creating) activeField = "brand"
                }
                // Without a brand the model search would have no brand id, so the row refuses to
                // open and shows an error instead.
                CatalogRow("Модель", model?.name ?: "") {
                    if (!creating) {
                        if (brand == null) error = "Сначала выберите марку."
                        else activeField = "model"
                    }
                }
                // Same test as in `canSubmit`: a model with a non-positive id counts as missing,
                // so the generation picker stays closed.
                CatalogRow("Поколение", generation?.name ?: "") {
                    if (!creating) {
                        if ((model?.id ?: 0) <= 0) error = "Сначала выберите модель."
                        else activeField = "generation"
                    }
                }
                // Body and engine searches take only the query, so these rows open without a brand
                // or model.
                CatalogRow("Кузов", body?.name ?: "") {
                    if (!creating) activeField = "body"
                }
                CatalogRow("Двигатель", engine?.name ?: "") {
                    if (!creating) activeField = "engine"
                }
                EditField(
                    label = "Год выпуска",
                    value = year,
                    onValueChange = { year = it },
                    enabled = !creating,
                    keyboardType = KeyboardType.Number,
                )
                // Shown whenever the year fails the check, including an empty field, because the
                // year is required for submission.
                if (!yearOk) {
                    Text(
                        "Год обязателен — четыре цифры, 1900–2100.",
                        color = palette.warning,
                        fontSize = 12.sp,
                    )
                }
            }

            SectionTitle("Идентификация")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                EditField(
                    label = "Номер машины",
                    value = machineNumber,
                    onValueChange = { machineNumber = it },
                    enabled = !creating,
                    placeholder = "пусто — присвоится само",
                )
                EditField(
                    label = "VIN",
                    value = vin,
                    onValueChange = { vin = it },
                    enabled = !creating,
                    placeholder = "17 знаков",
                )
                // Triggers only on length; content and an empty value are not checked.
                if (!vinOk) {
                    Text(
                        "VIN длиннее 17 знаков — сервер такой не примет.",
                        color = palette.warning,
                        fontSize = 12.sp,
                    )
                }
                EditField(
                    label = "Модификация",
                    value = modification,
                    onValueChange = { modification = it },
                    enabled = !creating,
                    placeholder = "2.0 TFSI quattro",
                )
                EditField(
                    label = "Комплектация",
                    value = complectation,
                    onValueChange = { complectation = it },
                    enabled = !creating,
                    placeholder = "Highline",
                )
            }

            SectionTitle("Конфигурация")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                EditField(
                    label = "Цвет",
                    value = color,
                    onValueChange = { color = it },
                    enabled = !creating,
                    placeholder = "Чёрный",
                )
                EditField(
                    label = "Код краски",
                    value = paintCode,
                    onValueChange = { paintCode = it },
                    enabled = !creating,
                    placeholder = "Z5J",
                )
                // The options are (code, label) pairs: `onChange` stores the code, and the
                // displayed value is mapped back to its label.
                LabeledPicker(
                    label = "Руль",
                    value = if (steering == "right") "Правый" else "Левый",
                    options = listOf("left" to "Левый", "right" to "Правый"),
                    onChange = { steering = it },
                )
                // Looks up the label of the stored code in `drivetrains`; an empty or unknown code
                // falls back to "—". The transmission picker below works the same way.
                LabeledPicker(
                    label = "Привод",
                    value = drivetrains.firstOrNull { it.first == drivetrain }?.second ?: "—",
                    options = drivetrains,
                    onChange = { drivetrain = it },
                )
                LabeledPicker(
                    label = "КПП",
                    value = transmissions.firstOrNull { it.first == transmission }?.second ?: "—",
                    options = transmissions,
                    onChange = { transmission = it },
                )
                EditField(
                    label = "Модель КПП",
                    value = transmissionModel,
                    onValueChange = { transmissionModel = it },
                    enabled = !creating,
                    placeholder = "09G",
                )
                // Mileage stays the raw text of the field; the numeric keyboard is only a hint,
                // and no parsing happens on this screen.
                EditField(
                    label = "Пробег, км",
                    value = mileage,
                    onValueChange = { mileage = it },
                    enabled = !creating,
                    keyboardType = KeyboardType.Number,
                    placeholder = "не указан",
                )
            }

            SectionTitle("Описание")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .glassCard()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                EditField(
                    label = "Комментарий (для клиентов)",
                    value = comment,
                    onValueChange = { comment = it },
                    enabled = !creating,
                    placeholder = "Виден покупателю",
                    singleLine = false,
                )
                EditField(
                    label = "Заметка (для вас)",
                    value = note,
                    onValueChange = { note = it },
                    enabled = !creating,
                    placeholder = "Внутренняя, клиент её не видит",
                    singleLine = false,
                )
            }

            // Секция закупки показывается только с правом donor.cost_view.
            if (canCostView) {
                SectionTitle("Закупка")
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .glassCard()
                        .padding(14.dp),
                ) {
                    // The Decimal keyboard allows a separator, and the value is passed to `submit`
                    // as typed. When `canCostView` is false this field is hidden but its state is
                    // still passed.
                    EditField(
                        label = "Стоимость, ₽",
                        value = cost,
                        onValueChange = { cost = it },
                        enabled = !creating,
                        keyboardType = KeyboardType.Decimal,
                    )
                }
            }

            // Подсказка, чего не хватает для создания.
            if (!canSubmit && !creating) {
                // `missingText` gets the same inputs that `canSubmit` checks except the VIN. An
                // empty result shows no line, and the VIN warning above covers that case.
                missingText(yearOk, supply, brand, model).takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = palette.inkSoft, fontSize = 12.sp)
                }
            }

            // Bottom spacer so the last card is not flush with the screen edge while scrolling.
            androidx.compose.foundation.layout.Box(modifier = Modifier.height(24.dp))
        }
    }

    if (showSupplyPicker) {
        // The second argument closes the sheet without a change. A selection sets the supply,
        // closes the sheet and clears a stale error.
        SupplyPickerSheet(container, { showSupplyPicker = false }) {
            supply = it
            showSupplyPicker = false
            error = null
        }
    }

    // Only one catalog picker can be open at a time, chosen by `activeField`. Any key other than
    // the four listed falls through to the engine picker, both for the title and for the search.
    activeField?.let { target ->
        val title = when (target) {
            "body" -> "Кузов"
            "brand" -> "Марка"
            "model" -> "Модель"
            "generation" -> "Поколение"
            else -> "Двигатель"
        }
        // The search lambda is chosen per target. Model and generation searches use the parent id,
        // or 0 when it is missing, and the rows above prevent opening them without a parent.
        DonorCatalogPicker(
            title,
            { query ->
                when (target) {
                    "body" -> PartsSearchApi.bodies(container.apiClient, query)
                    "brand" -> PartsSearchApi.brands(container.apiClient, query)
                    "model" -> PartsSearchApi.models(container.apiClient, brand?.id ?: 0, query)
                    "generation" -> PartsSearchApi.generations(container.apiClient, model?.id ?: 0, query)
                    else -> PartsSearchApi.engines(container.apiClient, query)
                }
            },
            { activeField = null },
        ) { picked ->
            when (target) {
                "brand" -> {
                    // Clears the lower levels only when the id actually changes. Choosing the same
                    // brand again keeps its model and generation, while switching brands clears
                    // both, because they belong to the old brand.
                    if (brand?.id != picked.id) {
                        model = null
                        generation = null
                    }
                    brand = picked
                }
                "model" -> {
                    // The same rule one level down: a different model id drops the generation, and
                    // the same id keeps it.
                    if (model?.id != picked.id) generation = null
                    model = picked
                }
                "generation" -> generation = picked
                "body" -> body = picked
                else -> engine = picked
            }
            // After any pick, the error (for example "Сначала выберите марку.") is cleared and the
            // picker closes.
            error = null
            activeField = null
        }
    }

    if (showCloseDialog) {
        // Only "Закрыть" calls `onCancel`; dismissing or "Остаться" just hides the dialog and
        // keeps all input.
        AlertDialog(
            onDismissRequest = { showCloseDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showCloseDialog = false
                    onCancel()
                }) {
                    Text("Закрыть", color = palette.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { showCloseDialog = false }) {
                    Text("Остаться", color = palette.accent)
                }
            },
            title = {
                Text("Закрыть без сохранения?", color = palette.ink)
            },
            text = {
                Text(
                    "Введённые данные и отобранные снимки пропадут — машина ещё не заведена.",
                    color = palette.inkSoft,
                    fontSize = 14.sp,
                )
            },
            containerColor = palette.surface,
        )
    }
}
