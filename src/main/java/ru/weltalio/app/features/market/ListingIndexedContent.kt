/*
 * Renders one listing row by index as a card with a remembered click action that sets
 * openedListing. When the row is near the end of the loaded kits, it also starts LoadKits as a
 * launched effect that shares paging, loading and filter state with the screen.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.weltalio.app.AppContainer

internal class ListingIndexedContent(
    private val items: List<ShowcaseListingDTO>,
    private val segment: MutableState<String>,
    private val container: AppContainer,
    private val search: MutableState<String>,
    private val sellerFilter: MutableState<String>,
    private val kits: MutableState<List<ShowcaseListingDTO>>,
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val page: MutableIntState,
    private val openedListing: MutableState<ShowcaseListingDTO?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val l = items[index]
        // Load the next page once the item is within the last five loaded kits.
        if (index >= kits.value.size - 5) {
            // Restarts when the kit count or the index changes. With 20 kits, rows 15 to 19
            // trigger it, and with fewer than five kits every row does.
            LaunchedEffect(
                kits.value.size,
                index,
                remember(segment, container, search, sellerFilter) {
                    // Keyed on the state holders, not on their current values.
                    LoadKits(container, hasMore, isLoading, segment, page, search, sellerFilter, kits)
                },
            )
        }
        ShowcaseListingCard(l, remember(l) { OpenKitAction(l, openedListing) })
    }
}
