/*
 * Implements the donors area: a list filtered by status tab and search with paging, a create flow,
 * and a detail card. On the card, status, VIN and note are edited, and photos are added or
 * deleted. DonorsSection owns all list state and swaps itself for the create or detail screen by
 * early return. Because of that, its list effects leave composition while a sub-screen is open and
 * run again on return. Paged results are written into a map keyed by status and search, which the
 * first-page loader and the prefetch also receive. The detail card reloads the donor through
 * donorDetailScreenReload on first open and after each photo deletion.
 */
package ru.weltalio.app.features.donors

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.features.products.ProductList
import ru.weltalio.app.features.products.ProductsApi
import ru.weltalio.app.features.profile.SettingsTopBar
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.FieldRow
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.components.glassCard

/** Donor status code → tab title; "all" is the tab with no filter. */
val donorStatuses: List<Pair<String, String>> = listOf(
    "all" to "Все",
    "new" to "Новые",
    "dismantling" to "В разборке",
    "dismantled" to "Разобраны",
)

/** Drivetrain code → label, as the donor's `drivetrain` field takes it. */
val drivetrains: List<Pair<String, String>> = listOf("fwd" to "Передний", "rwd" to "Задний", "awd" to "Полный")

/** Gearbox code → label, as the donor's `transmission_type` field takes it. */
val transmissions: List<Pair<String, String>> =
    listOf("manual" to "Механика", "automatic" to "Автомат", "robot" to "Робот", "cvt" to "Вариатор")

/** The next page of the shown tab, appended; the tab's cache entry follows. */
internal suspend fun donorsLoadMore(
    container: AppContainer,
    listCache: MutableMap<String, ListSnapshot>,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    page: MutableIntState,
    search: MutableState<String>,
    status: MutableState<String>,
    items: MutableState<List<DonorList>>,
    count: MutableIntState,
) {
    // isLoading covers the first-page load and isLoadingMore covers this one, so neither overlaps
    // a fetch already running.
    if (!hasMore.value || isLoading.value || isLoadingMore.value) return
    isLoadingMore.value = true
    try {
        // page holds the last page already shown, so the request is for page plus one; e.g. after
        // page 1 this asks for page 2.
        val next = DonorsApi.list(container.apiClient, page = page.intValue + 1, search = search.value, status = status.value)
        items.value = items.value + next.results
        page.intValue += 1
        hasMore.value = next.next != null
        count.intValue = next.count
        // The cache key joins status and search with a bar, e.g. "new|abc". The snapshot keeps
        // rows, total, hasMore and page, so the list can resume from this point.
        listCache["${status.value}|${search.value}"] = ListSnapshot(items.value, count.intValue, hasMore.value, page.intValue)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed page shows no message; it only stops further paging for this list.
        hasMore.value = false
    } finally {
        // Cleared in every outcome, including cancellation, so a later call is not blocked.
        isLoadingMore.value = false
    }
}

/** Re-reads the donor and the first page of its parts. */
internal suspend fun donorDetailScreenReload(
    container: AppContainer,
    donorId: Int,
    donor: MutableState<DonorDetail?>,
    partsPreview: MutableState<List<ProductList>>,
    errorMessage: MutableState<String?>,
) {
    // The donor is fetched first; if that fails, the parts are not requested and the message is
    // shown instead.
    try {
        donor.value = DonorsApi.detail(container.apiClient, donorId)
        errorMessage.value = null
        // Up to 10 parts tied to this donor; a failure here keeps the previous preview and sets no
        // message.
        partsPreview.value = runCatching { ProductsApi.list(container.apiClient, pageSize = 10, donor = donorId).results }
            .getOrDefault(partsPreview.value)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.humanized()
    }
}

/** The donors list by status tab, with search and paging; a tapped donor opens its card. */
@Composable
fun DonorsSection(container: AppContainer, onOpen: () -> Unit, onBack: () -> Unit) {
    // Non-null while a donor card is open; the card replaces the list.
    val openedDonorId = remember { mutableStateOf<Int?>(null) }
    // A remembered plain map, not state: writing to it causes no recomposition, it only feeds
    // later loads.
    val listCache = remember { mutableMapOf<String, ListSnapshot>() }
    val status = remember { mutableStateOf("all") }
    val search = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<DonorList>>(emptyList()) }
    val count = remember { mutableIntStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    val shownStatusKey = remember { mutableStateOf("") }
    // Starts true so the spinner, rather than the empty state, shows before the first answer.
    val isLoading = remember { mutableStateOf(true) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Incremented to force the first-page effect to run again when tab and search are unchanged.
    val reloadTick = remember { mutableIntStateOf(0) }
    val creating = remember { mutableStateOf(false) }

    // Create takes precedence over the detail card; state remembered above this return survives
    // while either sub-screen is shown.
    if (creating.value) {
        DonorCreateScreen(container, onCancel = { creating.value = false }) { id ->
            creating.value = false
            // A successful create opens the new donor's card instead of returning to the list.
            openedDonorId.value = id
        }
        return
    }
    val opened = openedDonorId.value
    if (opened != null) {
        // Leaving the card bumps reloadTick so the list reflects edits made there.
        DonorDetailScreen(container, opened, onBack = { openedDonorId.value = null; reloadTick.intValue++ })
        return
    }
    // Restarts on any change of tab, search or tick; a newer run cancels the older one.
    LaunchedEffect(status.value, search.value, reloadTick.intValue) {
        loadFirstDonorsPage(listCache, container, status, search, items, count, hasMore, page, shownStatusKey, isLoading, errorMessage, isRefreshing)
    }
    // Keyed on Unit, yet it runs again after each return from a sub-screen, because the early
    // returns take it out of composition.
    LaunchedEffect(Unit) { prefetchDonorStatuses(listCache, container) }
    Column(Modifier.fillMaxSize()) {
        SettingsTopBar(title = "Доноры", onBack = onBack)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SegmentBar(donorStatuses, status.value, { status.value = it })
            SearchField(search.value, { search.value = it }, "Номер, марка, VIN", Modifier.fillMaxWidth())
            // Sets creating before calling onOpen, so the create screen shows on the next
            // composition.
            PrimaryButton(text = "Новый донор", modifier = Modifier.fillMaxWidth(), onClick = { creating.value = true; onOpen() })
            errorMessage.value?.let { ErrorBanner(it) }
        }
        when {
            // The spinner shows only while nothing is listed; earlier rows stay visible during a
            // reload.
            isLoading.value && items.value.isEmpty() -> LoadingBox()
            items.value.isEmpty() -> EmptyState(text = "Доноров нет")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by donor id, so ids must stay unique across appended pages.
                itemsIndexed(items.value, key = { _, d -> d.id }) { index, donor ->
                    if (index >= items.value.size - 8) {
                        // Keyed on size and index, so a row fires once per list size and again
                        // only after the list grows; several rows may fire for the same size.
                        LaunchedEffect(items.value.size, index) {
                            loadMoreDonors(container, listCache, hasMore, isLoading, isLoadingMore, page, search, status, items, count)
                        }
                    }
                    DonorCard(donor, DonorOpenAction(donor, openedDonorId))
                }
            }
        }
    }
}

/** One donor row: number, car and status. */
@Composable
internal fun DonorCard(donor: DonorList, onClick: () -> Unit) {
    // The whole card is the tap target; padding comes after clickable, so the padded area is
    // clickable too.
    Column(Modifier.fillMaxWidth().glassCard().clickable(onClick = onClick).padding(12.dp)) {
        Text(donor.donorNumber)
        // Empty parts are dropped so no double spaces appear, and a year of 0 or less is left out;
        // e.g. brand "A", model "" and year 2010 give "A 2010".
        Text(listOf(donor.brandName, donor.modelName, donor.year.takeIf { it > 0 }?.toString().orEmpty()).filter { it.isNotEmpty() }.joinToString(" "))
        if (donor.statusDisplay.isNotEmpty()) Text(donor.statusDisplay)
    }
}

/** A donor's card: its fields, an edit of status, VIN and note, and its photos. */
@Composable
fun DonorDetailScreen(container: AppContainer, donorId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val donor = remember { mutableStateOf<DonorDetail?>(null) }
    val partsPreview = remember { mutableStateOf<List<ProductList>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Passed to each upload; the add button shows loading while this value is above zero.
    val uploadingPhotos = remember { mutableIntStateOf(0) }
    val editing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Edit buffers, seeded from the donor when editing starts and sent only on save.
    val editStatus = remember { mutableStateOf("") }
    val editVin = remember { mutableStateOf("") }
    val editNote = remember { mutableStateOf("") }
    // Reloads when donorId changes; the remembered state is not reset, so the previous donor stays
    // shown until the new one arrives.
    LaunchedEffect(donorId) { donorDetailScreenReload(container, donorId, donor, partsPreview, errorMessage) }
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        uris.forEach { uri -> scope.launch { donorPhotoPicker(context, uri, container, donorId, uploadingPhotos, donor, partsPreview, errorMessage) } }
    }
    Column(Modifier.fillMaxSize()) {
        SettingsTopBar(title = donor.value?.donorNumber ?: "Донор", onBack = onBack)
        val d = donor.value
        // Until the donor loads, only the error or a spinner shows; return@Column skips the rest
        // of the layout.
        if (d == null) {
            errorMessage.value?.let { ErrorBanner(it) } ?: LoadingBox()
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            errorMessage.value?.let { ErrorBanner(it) }
            if (editing.value) {
                // The unfiltered tab is dropped, since "all" is not a status a donor can have.
                SegmentBar(donorStatuses.drop(1), editStatus.value, { editStatus.value = it })
                EditField(label = "VIN", value = editVin.value) { editVin.value = it }
                EditField(label = "Заметка", value = editNote.value, singleLine = false) { editNote.value = it }
                PrimaryButton(text = "Сохранить", modifier = Modifier.fillMaxWidth(), loading = saving.value) {
                    scope.launch {
                        saving.value = true
                        try {
                            // Sends all three fields even if unchanged; the reply replaces the
                            // shown donor, so the card shows what the server stored.
                            val payload = JSONObject().put("status", editStatus.value).put("vin", editVin.value).put("note", editNote.value)
                            donor.value = DonorsApi.update(container.apiClient, donorId, payload)
                            editing.value = false
                            errorMessage.value = null
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            errorMessage.value = e.humanized()
                        } finally {
                            // Cleared in finally, so the button leaves its loading state on
                            // success, failure and cancellation.
                            saving.value = false
                        }
                    }
                }
                // Cancel discards the buffers without a request; they are reseeded on the next
                // edit.
                TextButton(onClick = { editing.value = false }) { Text("Отмена") }
            } else {
                FieldRow("Статус", d.statusDisplay)
                FieldRow("Авто", listOf(d.brandName, d.modelName, d.generationName).filter { it.isNotEmpty() }.joinToString(" "))
                if (d.year > 0) FieldRow("Год", d.year.toString())
                FieldRow("Поставка", d.supplyName)
                d.vin?.takeIf { it.isNotEmpty() }?.let { FieldRow("VIN", it) }
                d.mileageKm?.let { FieldRow("Пробег", "$it км") }
                d.cost?.let { FieldRow("Стоимость", it) }
                d.note?.takeIf { it.isNotEmpty() }?.let { FieldRow("Заметка", it) }
                FieldRow("Запчастей", "${d.partsCount} (в наличии ${d.partsInStock}, продано ${d.partsSold})")
                TextButton(onClick = {
                    editStatus.value = d.status.orEmpty(); editVin.value = d.vin.orEmpty(); editNote.value = d.note.orEmpty()
                    editing.value = true
                }) { Text("Изменить") }
            }
            SectionTitle("Фото: ${d.photos.size}")
            PrimaryButton(text = "Добавить фото", modifier = Modifier.fillMaxWidth(), loading = uploadingPhotos.intValue > 0) {
                pickPhotos.launch("image/*")
            }
            // Each photo uses url when present, otherwise effectiveUrl, and the result is resolved
            // through ApiConfig.mediaUrl.
            d.photos.forEach { photo ->
                AsyncImage(
                    model = ApiConfig.mediaUrl(photo.url ?: photo.effectiveUrl),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    contentScale = ContentScale.Crop,
                )
                TextButton(onClick = {
                    scope.launch {
                        // The delete result is kept so the reload runs whether or not the delete
                        // worked.
                        val deleted = runCatching { DonorsApi.deletePhoto(container.apiClient, photo.id) }
                        donorDetailScreenReload(container, donorId, donor, partsPreview, errorMessage)
                        // Set after the reload, because a successful reload clears errorMessage
                        // and would otherwise erase this message.
                        deleted.onFailure { errorMessage.value = it.humanized() }
                    }
                }) { Text("Удалить фото ${photo.id}") }
            }
            // The parts section shows only when the preview is non-empty, so it stays hidden when
            // a failed preview fetch left it empty.
            if (partsPreview.value.isNotEmpty()) {
                SectionTitle("Запчасти")
                partsPreview.value.forEach { Text(it.displayName) }
            }
        }
    }
}
