package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.weltalio.app.AppContainer

internal class ListingIndexedContent(
    private val items: List<Any?>,
    private val segment: MutableState<Any?>,
    private val container: AppContainer,
    private val search: MutableState<Any?>,
    private val sellerFilter: MutableState<Any?>,
    private val kits: MutableState<List<Any?>>,
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val page: MutableIntState,
    private val openedListing: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the item is not a ShowcaseListingDTO.
        val l = items[index] as ShowcaseListingDTO
        // Load the next page once the item is within the last five loaded kits.
        if (index >= kits.value.size - 5) {
            // With 20 kits, indexes 15 to 19 launch this. Keying on the size restarts it once a
            // page grows the list.
            LaunchedEffect(
                kits.value.size,
                index,
                remember(segment, container, search, sellerFilter) {
                    LoadKits(container, hasMore, isLoading, segment, page, search, sellerFilter, kits)
                },
            )
        }
        ShowcaseListingCard(l, remember(l) { OpenListingFromGrid(l, openedListing) })
    }
}
