/*
 * Works like OpenKitAction: when invoked, it writes its own kit into openedListingState.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState

internal class OpenKitActionAlt(
    val kit: ShowcaseListingDTO,
    val openedListingState: MutableState<ShowcaseListingDTO?>
) : Function0<Unit> {
    override fun invoke() {
        openedListingState.value = kit
    }
}
