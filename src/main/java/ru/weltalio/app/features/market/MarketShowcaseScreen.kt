/*
 * Renders the market showcase: a list of listings ("kits") with search, a seller filter and
 * page-by-page loading, plus a "goods" segment and a detail screen for one listing.
 * MarketShowcaseScreen holds every piece of list state as remembered MutableState objects and
 * passes those objects, not their values, to the loading helpers, so the helpers' writes show up
 * on screen directly. A change of segment, search text or seller restarts one LaunchedEffect,
 * which resets the list and loads from page one. Tapping a listing stores it in `opened`, and
 * PushPop then shows MarketListingScreen until `opened` is cleared again.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.FieldRow
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/** Следующая страница витрины: дописывает комплекты, пока сервер отдаёт `next`. */
internal suspend fun loadMoreShowcase(
    container: AppContainer,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    segment: MutableState<String>,
    page: MutableIntState,
    search: MutableState<String>,
    sellerFilter: MutableState<String>,
    kits: MutableState<List<ShowcaseListingDTO>>,
) {
    // Returns early while a request is running, when the server has reported no further page, or
    // outside the "kits" segment; without the isLoading check, two triggers could fetch the same
    // page and append it twice.
    if (isLoading.value || !hasMore.value || segment.value != "kits") return
    // Set before the suspending call, so any trigger that arrives while the request is in flight
    // sees the flag and returns.
    isLoading.value = true
    try {
        // Requests the current page number together with the current search text and seller
        // filter, so every page of one query uses the same filters.
        val next = MarketApi.showcase(container.apiClient, page.intValue, search.value, sellerFilter.value)
        // Appends to the list rather than replacing it: 20 loaded kits plus a 20-item page gives
        // 40.
        kits.value = kits.value + next.results
        // A null `next` in the response marks the last page and stops further loads.
        hasMore.value = next.next != null
        // The page number advances only after a successful response, for example from 1 to 2 once
        // page 1 has arrived.
        page.intValue += 1
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine actually stops; the general catch below would
        // otherwise swallow it and set hasMore to false.
        throw e
    } catch (_: Exception) {
        // Any other failure ends paging for this query without setting an error message, and the
        // kits already loaded stay on screen.
        hasMore.value = false
    } finally {
        // Clears the flag after success, failure and cancellation alike, so the next trigger is
        // not blocked.
        isLoading.value = false
    }
}

/** Блок LaunchedEffect, подгружающий следующую страницу витрины. */
internal fun LoadKits(
    container: AppContainer,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    segment: MutableState<String>,
    page: MutableIntState,
    search: MutableState<String>,
    sellerFilter: MutableState<String>,
    kits: MutableState<List<ShowcaseListingDTO>>,
): suspend CoroutineScope.() -> Unit = {
    loadMoreShowcaseFirst(container, hasMore, isLoading, segment, page, search, sellerFilter, kits)
}

/**
 * Square thumbnail of `size` dp with rounded corners; the tinted background serves as a
 * placeholder whenever ApiConfig.mediaUrl gives null.
 */
@Composable
internal fun MarketThumb(url: String?, size: Int) {
    val palette = Theme.palette
    Box(Modifier.size(size.dp).clip(RoundedCornerShape(10.dp)).background(palette.accentTint)) {
        ApiConfig.mediaUrl(url)?.let {
            // Crop scales the image to fill the whole square and trims the overflow; the image is
            // decorative, so it has no description.
            AsyncImage(it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

/** Карточка комплекта на витрине. */
@Composable
internal fun ShowcaseListingCard(listing: ShowcaseListingDTO, onClick: () -> Unit) {
    val palette = Theme.palette
    Row(
        Modifier.fillMaxWidth().glassCard().clickable(onClick = onClick).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Uses the first media item that is not a video; with no photos, or with only videos, the
        // thumbnail stays an empty tinted square.
        MarketThumb(listing.photos.firstOrNull { !it.isVideo }?.url, 72)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(listing.title, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Blank brand or model and a null year are dropped before joining, so with a blank
            // model and year 2015 the line reads "brand · 2015" and has no empty gap.
            Text(
                listOfNotNull(listing.brand.ifBlank { null }, listing.model.ifBlank { null }, listing.year?.toString()).joinToString(" · "),
                color = palette.inkSoft, fontSize = 12.sp,
            )
            // When the price is on request, the amount is never shown.
            Text(
                if (listing.priceOnRequest) "Цена по запросу" else MarketLabels.price(listing.displayAmount, listing.priceCurrency),
                color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            // The supply location wins; the seller's city is used only when the location is blank.
            val where = listing.supplyLocationLabel.ifBlank { listing.seller.city }
            // Blank parts are filtered out so the line never starts or ends with a separator.
            Text(listOf(listing.seller.name, where).filter { it.isNotBlank() }.joinToString(" · "), color = palette.inkSoft, fontSize = 12.sp)
            if (listing.isReserved) StatusBadge("Забронирован", palette.warning)
        }
    }
}

/** Чип продавца: выбирает его комплекты. */
@Composable
internal fun SellerCard(seller: FacetSeller, onClick: () -> Unit) {
    val palette = Theme.palette
    // The chip shows the seller's name and the count that comes with the facet.
    Text(
        "${seller.name} · ${seller.count}",
        color = palette.ink, fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(palette.accentTint).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

/** Товар витрины; раскрытая карточка показывает описание и продавца. */
@Composable
internal fun ShowcaseGoodCard(good: ShowcaseProductDTO, expanded: Boolean, onToggle: () -> Unit) {
    val palette = Theme.palette
    // The whole card toggles on tap; whether it is expanded belongs to the caller and arrives as
    // `expanded`.
    Column(Modifier.fillMaxWidth().glassCard().clickable(onClick = onToggle).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            MarketThumb(good.imageUrl, 48)
            Column(Modifier.weight(1f)) {
                Text(good.title, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("${MarketLabels.price(good.price, good.priceCurrency)} · ${good.quantity} шт.", color = palette.inkSoft, fontSize = 12.sp)
            }
        }
        // The description, the seller and the contacts appear only in the expanded state; a blank
        // description is skipped.
        if (expanded) {
            if (good.description.isNotBlank()) Text(good.description, color = palette.ink, fontSize = 13.sp)
            Text(listOf(good.seller.name, good.seller.city).filter { it.isNotBlank() }.joinToString(" · "), color = palette.inkSoft, fontSize = 12.sp)
            // Each contact entry becomes one label/value row.
            good.seller.contacts.forEach { (k, v) -> FieldRow(k, v) }
        }
    }
}

/** Витрина: комплекты с подгрузкой страниц, поиском и продавцами; сегмент товаров. */
@Composable
internal fun MarketShowcaseScreen(container: AppContainer, onBack: () -> Unit) {
    val palette = Theme.palette
    // Holds the segment key "kits" or "goods", as offered by the SegmentBar below.
    val segment = remember { mutableStateOf("kits") }
    val search = remember { mutableStateOf("") }
    val sellerFilter = remember { mutableStateOf("") }
    val kits = remember { mutableStateOf<List<ShowcaseListingDTO>>(emptyList()) }
    // Paging starts at page 1, the same value the reset in the query effect writes back.
    val page = remember { mutableIntStateOf(1) }
    // Stays true until a response without `next` or a failed load.
    val hasMore = remember { mutableStateOf(true) }
    // Shared with the loaders and read by the empty-state check, so "nothing found" is not shown
    // while a load is running.
    val isLoading = remember { mutableStateOf(false) }
    val sellers = remember { mutableStateOf<List<FacetSeller>>(emptyList()) }
    val goods = remember { mutableStateOf<List<ShowcaseProductDTO>>(emptyList()) }
    val expandedGood = remember { mutableStateOf<Int?>(null) }
    // A non-null value pushes the detail screen for that listing; going back sets it to null
    // again.
    val opened = remember { mutableStateOf<ShowcaseListingDTO?>(null) }
    // Shown in the banner under the search field and cleared whenever a new query starts.
    val error = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // Loaded once per entry into the screen. A failure is ignored, which leaves `sellers`
        // empty and keeps the seller row hidden.
        runCatching { MarketParityApi.showcaseFacets(container.apiClient) }.onSuccess { sellers.value = it.sellers }
    }
    // Новый поиск, продавец или сегмент начинают витрину с первой страницы.
    LaunchedEffect(segment.value, search.value, sellerFilter.value) {
        // A change of any key cancels the running block, including an unfinished page request,
        // before this block starts again with the new values.
        error.value = null
        if (segment.value == "kits") {
            // Clears the old results before the new query loads, so results from different
            // searches never mix.
            kits.value = emptyList()
            page.intValue = 1
            hasMore.value = true
            // A load of the previous search may still be winding down after its cancellation.
            isLoading.value = false
            loadMoreShowcaseFirst(container, hasMore, isLoading, segment, page, search, sellerFilter, kits)
        } else {
            // The goods segment loads only page 1, filtered by search text and not by seller; on
            // failure the previous goods stay and the error is shown.
            runCatching { MarketApi.showcaseGoods(container.apiClient, 1, search.value) }
                .onSuccess { goods.value = it.results }
                .onFailure { error.value = it.humanized() }
        }
    }

    // Shows the list while `opened` is null and the detail screen for the chosen listing
    // otherwise.
    PushPop(target = opened.value, pushed = { MarketListingScreen(container, it) { opened.value = null } }, onPop = { opened.value = null }) {
        Column(Modifier.fillMaxSize().background(palette.background)) {
            MarketHeader("Витрина", onBack)
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SegmentBar(listOf("kits" to "Комплекты", "goods" to "Товары"), segment.value, { segment.value = it })
                // Every keystroke changes the effect key, so typing restarts the query and cancels
                // the request made for the previous text.
                SearchField(search.value, { search.value = it }, "Поиск")
                // The seller chips appear only in the kits segment and only after the facets have
                // loaded.
                if (segment.value == "kits" && sellers.value.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The reset chip is shown only while a seller is selected; tapping it
                        // clears the filter, which restarts the query.
                        if (sellerFilter.value.isNotEmpty()) item {
                            Text(
                                "Все продавцы", color = palette.brick, fontSize = 13.sp,
                                modifier = Modifier.clickable { sellerFilter.value = "" }.padding(horizontal = 8.dp, vertical = 7.dp),
                            )
                        }
                        val list = sellers.value
                        // One chip per seller; each chip gets the filter state so it can change
                        // the selection.
                        items(list.size) { SellerItemContent(list, sellerFilter)(this, it) }
                    }
                }
                error.value?.let { ErrorBanner(it) }
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (segment.value == "kits") {
                    val list = kits.value
                    items(list.size) {
                        // Each row gets the paging states as well as `opened`, so row content can
                        // both open a listing and take part in loading further pages.
                        ListingIndexedContent(list, segment, container, search, sellerFilter, kits, hasMore, isLoading, page, opened)(this, it)
                    }
                    // The empty state waits until no load is running, so the first page does not
                    // briefly show "nothing found".
                    if (list.isEmpty() && !isLoading.value) item { EmptyState(text = "Комплектов не нашлось") }
                } else {
                    val list = goods.value
                    items(list.size) { ShowcaseItemsContentFunction(list, expandedGood)(this, it) }
                    // Unlike kits, this shows as soon as the goods list is empty, including before
                    // the first response has arrived.
                    if (list.isEmpty()) item { EmptyState(text = "Товаров не нашлось") }
                }
            }
        }
    }
}

/** Карточка комплекта: медиа, характеристики, продавец и заявка на бронь. */
@Composable
internal fun MarketListingScreen(container: AppContainer, initial: ShowcaseListingDTO, onBack: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    // Starts from the copy taken from the list so the screen draws at once; the full record
    // replaces it when it arrives.
    val listing = remember { mutableStateOf(initial) }
    val comment = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val showSheet = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    LaunchedEffect(initial.id) {
        // Keyed by id: opening another listing refetches. On failure the copy from the list stays.
        runCatching { MarketApi.showcaseListing(container.apiClient, initial.id) }.onSuccess { listing.value = it }
    }
    val l = listing.value
    Column(Modifier.fillMaxSize().background(palette.background)) {
        MarketHeader(l.title, onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            MarketListingMedia(container, l.id, l.photos)
            Text(
                if (l.priceOnRequest) "Цена по запросу" else MarketLabels.price(l.displayAmount, l.priceCurrency),
                color = palette.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            )
            if (l.number.isNotBlank()) FieldRow("Номер", l.number)
            // Brand and model are joined with a space; this row is shown even when both are blank.
            FieldRow("Марка", listOf(l.brand, l.model).filter { it.isNotBlank() }.joinToString(" "))
            l.year?.let { FieldRow("Год", it.toString()) }
            l.mileage?.let { FieldRow("Пробег", "$it км") }
            if (l.engine.isNotBlank()) FieldRow("Двигатель", l.engine)
            if (l.vin.isNotBlank()) FieldRow("VIN", l.vin)
            if (l.supplyLocationLabel.isNotBlank()) FieldRow("Где", l.supplyLocationLabel)
            l.arrivalDate?.let { FieldRow("Прибытие", MarketLabels.date(it)) }
            if (l.description.isNotBlank()) Text(l.description, color = palette.ink, fontSize = 14.sp)
            FieldRow("Продавец", listOf(l.seller.name, l.seller.city).filter { it.isNotBlank() }.joinToString(", "))
            l.seller.contacts.forEach { (k, v) -> FieldRow(k, v) }
            if (notice.value.isNotEmpty()) Text(notice.value, color = palette.success, fontSize = 13.sp)
            if (error.value.isNotEmpty()) ErrorBanner(error.value)
            // A booking is offered only for someone else's listing that is not reserved, and only
            // while no success notice is showing.
            if (!l.isOwn && !l.isReserved && notice.value.isEmpty()) {
                if (!showSheet.value) {
                    // Opening the form clears the error left by an earlier attempt.
                    PrimaryButton("Забронировать", Modifier.fillMaxWidth()) { error.value = ""; showSheet.value = true }
                } else {
                    // Заявка продавцу: комментарий и отправка.
                    Column(Modifier.fillMaxWidth().glassCard().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Заявка продавцу", color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        EditField("Комментарий", comment.value, singleLine = false) { comment.value = it }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { showSheet.value = false }) { Text("Отмена", color = palette.inkSoft) }
                            // `sending` is set before the coroutine starts, so the button is
                            // disabled at once and a second tap cannot start a second send; the
                            // remaining states go to sendMarketOrder together.
                            TextButton(enabled = !sending.value, onClick = {
                                sending.value = true
                                scope.launch { sendMarketOrder(container, listing, comment, notice, showSheet, error, sending) }
                            }) { Text("Отправить", color = palette.brick, fontWeight = FontWeight.SemiBold) }
                        }
                    }
                }
            }
        }
    }
}
