/*
 * Renders the seller at a given index as a SellerCard whose SellerFilterSelect action over
 * sellerFilter is remembered until the seller or the filter holder changes.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SellerItemContent(
    private val items: List<FacetSeller>,
    private val sellerFilter: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val s = items[index]
        SellerCard(s, remember(sellerFilter, s) { SellerFilterSelect(s, sellerFilter) })
    }
}
