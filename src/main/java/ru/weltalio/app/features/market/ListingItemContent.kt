/*
 * Renders the listing at a given index as a card whose OpenKitActionAlt click action, built over
 * openedListing, is remembered per listing. Unlike the indexed variant, it never starts paging.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ListingItemContent(
    private val items: List<ShowcaseListingDTO>,
    private val openedListing: MutableState<ShowcaseListingDTO?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val l = items[index]
        ShowcaseListingCard(l, remember(l) { OpenKitActionAlt(l, openedListing) })
    }
}
