/*
 * When invoked, sets sellerFilterState to this seller's slug, replacing any earlier filter value.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState

internal class SellerFilterSelect(
    val seller: FacetSeller,
    val sellerFilterState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        sellerFilterState.value = seller.slug
    }
}
