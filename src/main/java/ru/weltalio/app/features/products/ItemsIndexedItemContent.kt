/*
 * Renders one product row of a lazy list and, near the end of the loaded list, calls loadMore. The
 * instance holds the shared list, paging and filter states plus the snapshot cache, and passes all
 * of them to loadMore from a LaunchedEffect. ProductCard draws the row and forwards clicks to
 * onOpenProduct.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

/**
 * Карточка товара в списке; за 8 элементов до конца списка подгружает следующую страницу.
 */
class ItemsIndexedItemContent(
    private val items: List<ProductList>,
    private val container: AppContainer,
    private val searchState: MutableState<String>,
    private val groupState: MutableState<String>,
    private val priceMinState: MutableState<String>,
    private val priceMaxState: MutableState<String>,
    private val priceSortState: MutableState<String>,
    private val hideKitSupplies: Boolean,
    private val productTypeState: MutableState<String>,
    private val donorFilter: Int?,
    private val listCache: MutableMap<String, ListSnapshot>,
    private val priceKey: String,
    private val filterKey: String,
    private val onOpenProduct: (ProductList) -> Unit,
    private val itemsState: MutableState<List<ProductList>>,
    private val hasMoreState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val isLoadingMoreState: MutableState<Boolean>,
    private val pageState: MutableIntState,
    private val filterState: MutableState<ProductFilter>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The row comes from items, while the threshold below uses itemsState, so index must be
        // within range of items.
        val row = items[index]
        // With 20 loaded rows, indices 12 to 19 qualify; with fewer than 8 rows every index
        // qualifies.
        if (index >= itemsState.value.size - 8) {
            // Keyed on list size and index, the effect starts once per qualifying row and restarts
            // when the loaded list grows. It is cancelled when the row leaves composition.
            LaunchedEffect(itemsState.value.size, index) {
                loadMore(
                    listCache,
                    priceKey,
                    filterKey,
                    hasMoreState,
                    isLoadingState,
                    isLoadingMoreState,
                    pageState,
                    container,
                    hideKitSupplies,
                    donorFilter,
                    filterState,
                    searchState,
                    groupState,
                    priceMinState,
                    priceMaxState,
                    priceSortState,
                    productTypeState,
                    itemsState,
                )
            }
        }
        // The click lambda captures this row, so onOpenProduct receives the item shown.
        ProductCard(row, onClick = { onOpenProduct(row) })
    }
}
