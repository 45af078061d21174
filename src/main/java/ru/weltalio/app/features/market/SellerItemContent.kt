package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SellerItemContent(
    private val items: List<Any?>,
    private val sellerFilter: MutableState<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the item is not a FacetSeller.
        val s = items[index] as FacetSeller
        // Remembered per seller and filter state, so the card keeps one callback across
        // recompositions.
        SellerCard(s, remember(sellerFilter, s) { ToggleSellerFilter(s, sellerFilter) })
    }
}
