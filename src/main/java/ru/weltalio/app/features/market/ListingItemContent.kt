package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ListingItemContent(
    private val items: List<Any?>,
    private val openedListing: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the item is not a ShowcaseListingDTO.
        val l = items[index] as ShowcaseListingDTO
        // Remembered per listing, so the card keeps one open callback across recompositions.
        ShowcaseListingCard(l, remember(l) { OpenListingFromList(l, openedListing) })
    }
}
