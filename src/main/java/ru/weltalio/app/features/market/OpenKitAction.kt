/*
 * Each instance is bound to one kit, which it writes into openedListingState when invoked.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState

internal class OpenKitAction(
    val kit: ShowcaseListingDTO,
    val openedListingState: MutableState<ShowcaseListingDTO?>
) : Function0<Unit> {
    override fun invoke() {
        openedListingState.value = kit
    }
}
