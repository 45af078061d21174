package ru.weltalio.app.features.products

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.coroutines.cancellation.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.barcode.BarcodeResultHost
import ru.weltalio.app.features.scanner.ScannerSheet
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/** Status colour of a product from the palette. */
@Composable
fun productStatusColor(status: String): Color {
    val p = Theme.palette
    return when (status) {
        "posted" -> p.success
        "reserved" -> p.warning
        "sold" -> p.accent
        "written_off" -> p.danger
        "deleted" -> p.brick
        else -> p.inkSoft
    }
}

/** A product row: photo, article, status, name, price, shelf, donor and why it was found. */
@Composable
fun ProductCard(product: ProductList, why: String? = null, onClick: () -> Unit) {
    val p = Theme.palette
    Row(
        Modifier
            .fillMaxWidth()
            .glassCard()
            .clickable(onClick = onClick)
            .alpha(if (product.isDeleted) 0.55f else 1f)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val thumb = ApiConfig.mediaUrl(product.thumbnailUrl)
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(p.accentTint),
            contentAlignment = Alignment.Center,
        ) {
            if (thumb != null) {
                AsyncImage(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Default.Inventory2, null, Modifier.size(24.dp), tint = p.accent)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(product.productNumber, color = p.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                ProductStatusBadge(product.receiptStatus)
            }
            Text(
                product.fullDisplayName.ifEmpty { product.displayName },
                color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!product.priceRetail.isNullOrEmpty()) {
                    Text(moneyDisplay(product.priceRetail), color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                ShelfChip(product.shelfCode)
                product.quantityShort?.let { Text(it, color = p.inkSoft, fontSize = 12.sp) }
            }
            if (product.donorNumber.isNotEmpty()) {
                Text("Донор ${product.donorNumber}", color = p.inkSoft, fontSize = 12.sp)
            }
            why?.let { Text(it, color = p.brick, fontSize = 12.sp) }
        }
    }
}

/** One page of the catalog under the current filters: by applicability when it is set. */
private suspend fun fetchProducts(
    container: AppContainer,
    page: Int,
    hideKitSupplies: Boolean,
    donorFilter: Int?,
    filter: ProductFilter,
    search: String,
    group: String,
    priceMin: String,
    priceMax: String,
    priceSort: String,
    productType: String,
): PaginatedProducts {
    val appl = filter.applicability
    return if (appl != null) {
        PartsSearchApi.byApplicability(
            container.apiClient, appl.brand.id, appl.model?.id, appl.generation?.id, appl.body?.id, appl.engine?.id,
            page = page, search = search, receiptStatus = group, priceMin = priceMin, priceMax = priceMax,
            ordering = priceSort, filters = filter.filledColumns, hideKitSupplies = hideKitSupplies,
        )
    } else {
        ProductsApi.list(
            container.apiClient, page = page, search = search, receiptStatus = group, type = productType,
            donor = donorFilter, priceMin = priceMin, priceMax = priceMax, ordering = priceSort,
            filters = filter.filledColumns, hideKitSupplies = hideKitSupplies,
        )
    }
}

/** Appends the next page when there is one and nothing is loading; the list is cached per filters. */
internal suspend fun loadMore(
    listCache: MutableMap<String, ListSnapshot>,
    priceKey: String,
    filterKey: String,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    page: MutableIntState,
    container: AppContainer,
    hideKitSupplies: Boolean,
    donorFilter: Int?,
    filter: MutableState<ProductFilter>,
    search: MutableState<String>,
    group: MutableState<String>,
    priceMin: MutableState<String>,
    priceMax: MutableState<String>,
    priceSort: MutableState<String>,
    productType: MutableState<String>,
    items: MutableState<List<ProductList>>,
) {
    if (!hasMore.value || isLoading.value || isLoadingMore.value) return
    isLoadingMore.value = true
    try {
        val next = page.intValue + 1
        val result = fetchProducts(
            container, next, hideKitSupplies, donorFilter, filter.value, search.value, group.value,
            priceMin.value, priceMax.value, priceSort.value, productType.value,
        )
        val known = items.value.map { it.id }.toSet()
        items.value = items.value + result.results.filter { it.id !in known }
        hasMore.value = result.next != null
        page.intValue = next
        listCache["$filterKey|$priceKey"] = ListSnapshot(items.value, hasMore.value, next)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The rows already shown stay; the next scroll to the end asks again.
    } finally {
        isLoadingMore.value = false
    }
}

/** The catalog: search, type, status groups with counts, price range and sort, the parts filter. */
@Composable
fun ProductsSection(container: AppContainer, onOpen: () -> Unit, onBack: () -> Unit) {
    val p = Theme.palette
    val listCache = remember { mutableMapOf<String, ListSnapshot>() }
    val search = remember { mutableStateOf("") }
    val group = remember { mutableStateOf("posted") }
    val priceMin = remember { mutableStateOf("") }
    val priceMax = remember { mutableStateOf("") }
    val priceSort = remember { mutableStateOf("") }
    val productType = remember { mutableStateOf("part") }
    val filter = remember { mutableStateOf(ProductFilter.EMPTY) }
    val items = remember { mutableStateOf<List<ProductList>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(1) }
    var error by remember { mutableStateOf<String?>(null) }
    var counts by remember { mutableStateOf<GroupCounts?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }
    var showFilter by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var typing by remember { mutableStateOf(false) }
    var scannedCode by remember { mutableStateOf<String?>(null) }
    var openedId by remember { mutableStateOf<Int?>(null) }
    val hideKitSupplies = false
    val donorFilter: Int? = null

    val filterKey = listOf(search.value.trim(), group.value, productType.value, filter.value, reloadKey).toString()
    val priceKey = "${priceMin.value}-${priceMax.value}|${priceSort.value}"

    LaunchedEffect(filterKey, priceKey) {
        // Typing restarts this effect, which cancels the request for the previous text.
        val cached = listCache["$filterKey|$priceKey"]
        if (cached != null) {
            items.value = cached.items; hasMore.value = cached.hasMore; page.intValue = cached.page
            return@LaunchedEffect
        }
        isLoading.value = true
        error = null
        try {
            val result = fetchProducts(
                container, 1, hideKitSupplies, donorFilter, filter.value, search.value, group.value,
                priceMin.value, priceMax.value, priceSort.value, productType.value,
            )
            items.value = result.results
            hasMore.value = result.next != null
            page.intValue = 1
            listCache["$filterKey|$priceKey"] = ListSnapshot(items.value, hasMore.value, 1)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.humanized()
        } finally {
            isLoading.value = false
        }
    }
    LaunchedEffect(search.value.trim(), productType.value, filter.value, reloadKey) {
        counts = runCatching {
            ProductsApi.groupCounts(
                container.apiClient, search.value, productType.value, donorFilter,
                filter.value.filledColumns, hideKitSupplies,
            )
        }.getOrNull() ?: counts
    }

    PushPop(
        openedId,
        pushed = { id ->
            ProductDetailScreen(container, id) {
                openedId = null
                // The card may have changed the product: the list is fetched anew.
                listCache.clear(); reloadKey++
            }
        },
        onPop = { openedId = null },
    ) {
        PushPop(
            if (showFilter) filter.value else null,
            pushed = { current ->
                PartsSearchScreen(container, current, { filter.value = it; showFilter = false }) { showFilter = false }
            },
            onPop = { showFilter = false },
        ) {
            Column(Modifier.fillMaxSize().background(p.background)) {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    ProductsRootHeader(
                        "КАТАЛОГ", "Товары", !filter.value.isEmpty, filter.value.count,
                        { showFilter = true }, { showScanner = true }, productType.value, { productType.value = it },
                    )
                    SearchField(search.value, { search.value = it }, "Название или номер")
                    if (!filter.value.isEmpty) {
                        Text(filter.value.summary, color = p.inkSoft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        EditField("Цена от", priceMin.value, Modifier.weight(1f), KeyboardType.Decimal) { priceMin.value = it }
                        EditField("до", priceMax.value, Modifier.weight(1f), KeyboardType.Decimal) { priceMax.value = it }
                        // Sort by price: none → cheap first → expensive first → none.
                        TextButton({
                            priceSort.value = when (priceSort.value) { "" -> "price_retail"; "price_retail" -> "-price_retail"; else -> "" }
                        }) {
                            Text(
                                when (priceSort.value) { "price_retail" -> "Дешевле ↑"; "-price_retail" -> "Дороже ↓"; else -> "Без сортировки" },
                                color = p.accent, fontSize = 13.sp,
                            )
                        }
                    }
                }
                ProductGroupChips(
                    group.value,
                    ProductGroups.all.associate { (key, _) -> key to (counts?.count(key) ?: 0) },
                    { group.value = it },
                )
                val rows = items.value
                when {
                    rows.isEmpty() && isLoading.value -> LoadingBox()
                    rows.isEmpty() && error != null -> ErrorState(error!!) { listCache.clear(); reloadKey++ }
                    rows.isEmpty() -> EmptyState(Icons.Default.Inventory2, "Товаров не найдено")
                    else -> LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        val rowContent = ItemsIndexedItemContent(
                            rows, container, search, group, priceMin, priceMax, priceSort, hideKitSupplies,
                            productType, donorFilter, listCache, priceKey, filterKey,
                            { row -> openedId = row.id; onOpen() },
                            items, hasMore, isLoading, isLoadingMore, page, filter,
                        )
                        // The row object is called as a member: an object of a composable function
                        // type can't be handed to the list as its lambda.
                        items(rows.size, key = { rows[it].id }) { index -> rowContent(this, index) }
                        if (isLoadingMore.value) item { LoadingBox(Modifier.fillMaxWidth().padding(16.dp)) }
                    }
                }
            }
        }
    }

    if (showScanner) {
        ScannerSheet(container, onDismiss = { showScanner = false }, onManualInput = { showScanner = false; typing = true }) { code ->
            showScanner = false
            scannedCode = code
        }
    }
    if (typing) {
        var typed by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { typing = false },
            title = { Text("Код или артикул") },
            text = { EditField("Код", typed) { typed = it } },
            confirmButton = {
                TextButton({ typing = false; scannedCode = typed.trim() }, enabled = typed.isNotBlank()) { Text("Найти") }
            },
            dismissButton = { TextButton({ typing = false }) { Text("Отмена") } },
        )
    }
    scannedCode?.let { code -> BarcodeResultHost(container, code) { scannedCode = null } }
}
