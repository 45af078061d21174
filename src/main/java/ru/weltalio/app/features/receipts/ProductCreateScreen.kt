package ru.weltalio.app.features.receipts

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ImageCompressor
import ru.weltalio.app.core.photoPickLimit
import ru.weltalio.app.features.documents.DocSectionTitle
import ru.weltalio.app.features.documents.DocTopBar
import ru.weltalio.app.features.printing.LabelPrint
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/**
 * После создания товаров [ids]: фото из очереди уходят каждому из них, при [autoPrint]
 * печатаются наклейки, форма начинается заново (кроме закреплённых полей), донор снимается,
 * если не закреплён.
 */
internal suspend fun finish(
    quick: Boolean,
    scroll: ScrollState,
    pendingIds: MutableState<List<Int>>,
    photos: MutableState<List<QueuedShot>>,
    autoPrint: MutableState<Boolean>,
    progress: MutableState<String?>,
    context: Context,
    container: AppContainer,
    tenant: String,
    errorMessage: MutableState<String>,
    form: MutableState<StationForm>,
    pinned: MutableState<Set<String>>,
    step: MutableState<StationTab>,
    nameTyped: MutableState<Boolean>,
    suggestions: MutableState<List<String>>,
    crossText: MutableState<String>,
    donorPinned: MutableState<Boolean>,
    donorId: MutableState<Int?>,
    ids: List<Int>,
) {
    pendingIds.value = pendingIds.value + ids
    val shots = photos.value.sortedBy { it.order }
    if (shots.isNotEmpty()) {
        val bytes = shots.mapNotNull { ImageCompressor.compress(context, it.uri) }
        var done = 0
        for (id in ids) {
            bytes.forEach { b ->
                progress.value = "Фото ${++done} из ${bytes.size * ids.size}"
                runCatching { receiptPhotoUploadEffect(container, id, b) }
                    .onFailure { errorMessage.value = "Не все фото загрузились: ${StationRules.errorText(it)}" }
            }
        }
        photos.value = emptyList()
    }
    if (autoPrint.value) {
        progress.value = "Печать наклеек…"
        val r = LabelPrint.printProductLabels(context, container.apiClient, ids, LabelPrint.rememberedTarget(context, tenant))
        if (r is LabelPrint.Result.Failed) errorMessage.value = r.message
    }
    pendingIds.value = pendingIds.value - ids.toSet()
    form.value = form.value.afterCreate(pinned.value).forTab(step.value)
    nameTyped.value = false
    suggestions.value = emptyList()
    crossText.value = ""
    if (!donorPinned.value) donorId.value = null
    // A quick add closes after its one product, so there is nothing to scroll back to.
    if (!quick) scroll.animateScrollTo(0)
}

/**
 * Приёмка товаров на станции в приход [receipt]: запчасть, шина, диск или колесо; донор, фото и
 * наклейки; товары создаются один за другим. [quick] — быстрое добавление одного товара.
 */
@Composable
internal fun ProductCreateScreen(container: AppContainer, receipt: ReceiptDetail, quick: Boolean, onClose: () -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val scroll = rememberScrollState()
    val tenant = container.tenantStore.companySlug.value.orEmpty()
    val step = remember { mutableStateOf(StationTab.PART) }
    val form = remember { mutableStateOf(StationForm(name = STATION_DEFAULT_PART_NAME)) }
    val pinned = remember { mutableStateOf(setOf<String>()) }
    val nameTyped = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf(listOf<String>()) }
    val crossText = remember { mutableStateOf("") }
    val donorId = remember { mutableStateOf(receipt.donor) }
    val donorPinned = remember { mutableStateOf(receipt.donor != null) }
    val donor = remember { mutableStateOf<StationDonor?>(null) }
    val showDonor = remember { mutableStateOf(false) }
    val photos = remember { mutableStateOf(listOf<QueuedShot>()) }
    val pendingIds = remember { mutableStateOf(listOf<Int>()) }
    val autoPrint = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val fourPrices = remember { mutableStateOf(false) }
    val created = remember { mutableStateOf(listOf<CreatedProduct>()) }
    val granted by container.authStore.granted.collectAsState()
    val canEditPrice = remember(granted) { container.authStore.can("product.price_manage") }
    val canSeeCost = remember(granted) { container.authStore.can("fin.sales_analytics") }

    LaunchedEffect(Unit) { fourPrices.value = ReceiptsApi.fourPricesEnabled(container.apiClient) }
    LaunchedEffect(donorId.value) {
        val id = donorId.value
        donor.value = id?.let { runCatching { ReceiptsApi.stationDonor(container.apiClient, it) }.getOrNull() }
        // The donor's brand suggests the producer of a part when none is typed yet.
        val brand = donor.value?.brand
        if (brand != null && form.value.producer.isEmpty()) {
            val producer = runCatching { ReceiptsApi.producerByBrand(container.apiClient, brand) }.getOrDefault("")
            if (producer.isNotEmpty()) form.value = form.value.copy(producer = producer)
        }
    }
    LaunchedEffect(form.value.name, nameTyped.value) {
        if (!nameTyped.value || form.value.name.isBlank()) { suggestions.value = emptyList(); return@LaunchedEffect }
        delay(300)
        suggestions.value = runCatching { ReceiptsApi.nameSuggestions(container.apiClient, form.value.name) }
            .getOrDefault(emptyList()).filter { it != form.value.name }.take(5)
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(photoPickLimit())) { uris: List<Uri> ->
        val start = (photos.value.maxOfOrNull { it.key } ?: 0) + 1
        photos.value = photos.value + uris.mapIndexed { i, u -> QueuedShot(start + i, u, photos.value.size + i) }
    }

    fun create() {
        val f = form.value
        busy.value = true; errorMessage.value = ""
        scope.launch {
            val ids = try {
                val body = StationRules.payload(
                    step.value, f.copy(cross = StationRules.addCross(f.cross, crossText.value)), receipt.document.id,
                    receipt.goodsCategory, receipt.document.warehouse ?: 0, donorId.value, receipt.supply,
                    canEditPrice, fourPrices.value, canSeeCost,
                )
                val c = ReceiptsApi.createProduct(container.apiClient, StationRules.toJson(body))
                created.value = listOf(c) + created.value
                listOfNotNull(c.id)
            } catch (e: Exception) {
                errorMessage.value = StationRules.errorText(e)
                busy.value = false
                return@launch
            }
            finishProductCreate(
                ids, quick, scroll, pendingIds, photos, autoPrint, progress, context, container, tenant,
                errorMessage, form, pinned, step, nameTyped, suggestions, crossText, donorPinned, donorId, busy,
            )
            if (quick && errorMessage.value.isEmpty()) onClose()
        }
    }

    @Composable
    fun Pin(key: String) {
        val on = key in pinned.value
        IconButton(onClick = { pinned.value = if (on) pinned.value - key else pinned.value + key }) {
            Icon(if (on) Icons.Filled.PushPin else Icons.Outlined.PushPin, if (on) "Открепить" else "Закрепить",
                Modifier.size(18.dp), tint = if (on) p.accent else p.inkSoft)
        }
    }

    @Composable
    fun Field(label: String, value: String, pin: String? = null, keyboard: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EditField(label, value, Modifier.weight(1f), keyboardType = keyboard) { onChange(it) }
            if (pin != null) Pin(pin)
        }
    }

    fun edit(change: StationForm.() -> StationForm) { form.value = form.value.change() }

    Column(Modifier.fillMaxSize().background(p.background)) {
        DocTopBar(if (quick) "Быстрое добавление" else "Приёмка · ${receipt.document.docNumber}", onClose)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(scroll).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SegmentBar(StationTab.entries.map { it.key to it.label }, step.value.key, { k ->
                step.value = StationTab.of(k)
                form.value = form.value.forTab(step.value)
            })

            DocSectionTitle("Донор")
            Row(
                Modifier.fillMaxWidth().glassCard().clickable { showDonor.value = true }.padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    val d = donor.value
                    Text(d?.title ?: "Без донора", color = if (d == null) p.inkSoft else p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    if (d != null && d.subtitle.isNotEmpty()) Text(d.subtitle, color = p.inkSoft, fontSize = 12.sp)
                }
                if (donorId.value != null) TextButton(onClick = { donorId.value = null }) { Text("Убрать", color = p.danger) }
                IconButton(onClick = { donorPinned.value = !donorPinned.value }) {
                    Icon(if (donorPinned.value) Icons.Filled.PushPin else Icons.Outlined.PushPin, "Закрепить донора",
                        Modifier.size(18.dp), tint = if (donorPinned.value) p.accent else p.inkSoft)
                }
            }

            DocSectionTitle(step.value.nameLabel)
            val f = form.value
            Field("Наименование ${step.value.describeLabel}", f.name, StationForm.PIN_NAME) { nameTyped.value = true; edit { copy(name = it) } }
            suggestions.value.forEach { s ->
                Text(s, color = p.accent, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().clickable {
                    nameTyped.value = false; edit { copy(name = s) }
                }.padding(horizontal = 8.dp, vertical = 6.dp))
            }
            if (step.value.isPart) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        SegmentBar(listOf(StationRules.FRONT to StationRules.FRONT, StationRules.REAR to StationRules.REAR, "" to "—"), f.fb, { v -> edit { copy(fb = v) } })
                        SegmentBar(listOf(StationRules.LEFT to StationRules.LEFT, StationRules.RIGHT to StationRules.RIGHT, "" to "—"), f.lr, { v -> edit { copy(lr = v) } })
                    }
                    Pin(StationForm.PIN_FB)
                }
                Field("Цвет", f.color, StationForm.PIN_COLOR) { edit { copy(color = it) } }
                Field("Производитель", f.producer, StationForm.PIN_PRODUCER) { edit { copy(producer = it) } }
                Field("Оригинальный номер", f.producerNumber) { edit { copy(producerNumber = it) } }
                Field("Кросс-номера", crossText.value) { crossText.value = it }
                if (f.cross.isNotEmpty()) Text(f.cross.joinToString(", "), color = p.inkSoft, fontSize = 12.sp)
            }
            if (step.value.tire) {
                Field("Ширина шины, мм", f.tireWidth, keyboard = KeyboardType.Number) { edit { copy(tireWidth = it) } }
                Field("Профиль, %", f.tireHeight, keyboard = KeyboardType.Number) { edit { copy(tireHeight = it) } }
                Field("Диаметр шины", f.tireDiameter) { edit { copy(tireDiameter = it) } }
                Field("Сезон", f.tireSeason) { edit { copy(tireSeason = it) } }
                Field("Производитель шины", f.tireProducer) { edit { copy(tireProducer = it) } }
                Field("Износ, %", f.tireWear, keyboard = KeyboardType.Number) { edit { copy(tireWear = it) } }
            }
            if (step.value.rim) {
                Field("Тип диска", f.rimType) { edit { copy(rimType = it) } }
                Field("Диаметр диска", f.rimDiameter) { edit { copy(rimDiameter = it) } }
                Field("Ширина диска", f.rimWidth) { edit { copy(rimWidth = it) } }
                Field("Сверловка", f.rimPcd) { edit { copy(rimPcd = it) } }
                Field("Вылет, мм", f.rimOffset, keyboard = KeyboardType.Number) { edit { copy(rimOffset = it) } }
                Field("Производитель диска", f.rimProducer) { edit { copy(rimProducer = it) } }
            }

            DocSectionTitle("Цена и состояние")
            if (canEditPrice) {
                Field("Цена, ₽", f.price, StationForm.PIN_PRICE, KeyboardType.Decimal) { edit { copy(price = StationRules.money(it)) } }
                if (fourPrices.value) {
                    Field("Опт, ₽", f.wholesale, keyboard = KeyboardType.Decimal) { edit { copy(wholesale = StationRules.money(it)) } }
                    if (canSeeCost) {
                        Field("Закупка, ₽", f.purchase, keyboard = KeyboardType.Decimal) { edit { withPurchase(StationRules.money(it)) } }
                        Field("Себестоимость, ₽", f.cost, keyboard = KeyboardType.Decimal) { edit { copy(cost = StationRules.money(it)) } }
                    }
                }
            }
            Field("Количество", f.quantity, keyboard = KeyboardType.Number) { edit { copy(quantity = StationRules.quantityInput(it)) } }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    SegmentBar((0..5).map { it.toString() to if (it == 0) "—" else "$it" }, f.condition.toString(), { v -> edit { copy(condition = v.toInt()) } })
                }
                Pin(StationForm.PIN_CONDITION)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Контрактная", color = p.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Switch(f.contract, { v -> edit { copy(contract = v) } })
                Pin(StationForm.PIN_CONTRACT)
            }
            Field("Заметка", f.note) { edit { copy(note = it) } }
            Field("Описание", f.description) { edit { copy(description = it) } }

            DocSectionTitle("Фото · ${photos.value.size}")
            TextButton(onClick = {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }, enabled = !busy.value) { Text("Добавить фото", color = p.accent) }
            if (photos.value.isNotEmpty()) {
                val shots = photos.value
                val item = ProductCreateScreenItem(shots, p, busy, photos)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(shots.size, key = { shots[it].key }) { i -> with(item) { Content(i) } }
                }
            }
            Row(Modifier.clickable { autoPrint.value = !autoPrint.value }, verticalAlignment = Alignment.CenterVertically) {
                Text("Печатать наклейки сразу", color = p.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Switch(autoPrint.value, null)
            }

            if (errorMessage.value.isNotEmpty()) Text(errorMessage.value, color = p.danger, fontSize = 13.sp)
            progress.value?.let { Text(it, color = p.inkSoft, fontSize = 13.sp) }
            PrimaryButton("Создать ${step.value.nameLabel.lowercase()}", enabled = !busy.value && f.name.isNotBlank(), loading = busy.value) { create() }

            if (created.value.isNotEmpty()) {
                DocSectionTitle("Создано · ${created.value.size}")
                Column(Modifier.fillMaxWidth().glassCard().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    created.value.forEach { c ->
                        Row(Modifier.fillMaxWidth().background(p.surface, RoundedCornerShape(6.dp))) {
                            Text(c.productNumber, color = p.inkSoft, fontSize = 13.sp, modifier = Modifier.padding(end = 10.dp))
                            Text(c.displayName, color = p.ink, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }

    if (showDonor.value) {
        val supply = receipt.supply?.let { SupplyOption(it, receipt.supplyName.orEmpty()) }
        DonorPickerSheet(container, supply, { showDonor.value = false }) { d ->
            donorId.value = d.id
            showDonor.value = false
        }
    }
}
