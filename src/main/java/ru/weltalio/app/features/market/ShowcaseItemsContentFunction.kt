/*
 * Renders the showcase card at a list index; cards share one expanded id, so expanding one
 * collapses the previous one.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Карточка товара витрины; раскрыта, если её id совпадает с expandedGood. */
internal class ShowcaseItemsContentFunction(
    private val items: List<ShowcaseProductDTO>,
    private val expandedGood: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val dto = items[i]
        val e = expandedGood.value
        val selected = e == dto.id
        // Keyed on dto; the lambda reads the state at click time, so tapping the expanded card
        // clears it to null.
        val onToggle = remember(dto) {
            { expandedGood.value = if (expandedGood.value == dto.id) null else dto.id }
        }
        ShowcaseGoodCard(dto, selected, onToggle)
    }
}
