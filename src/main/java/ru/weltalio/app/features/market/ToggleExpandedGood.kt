/*
 * Toggles the expanded product. If product 7 is already expanded, invoking this for 7 clears it;
 * otherwise it selects 7.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState

internal class ToggleExpandedGood(
    private val good: ShowcaseProductDTO,
    private val expandedGood: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        expandedGood.value = if (expandedGood.value == good.id) null else good.id
    }
}
