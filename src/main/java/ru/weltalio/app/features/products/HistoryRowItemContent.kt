/*
 * Supplies lazy-list item content: it takes the history entry at the given index and draws it with
 * HistoryRow, so an index outside items throws.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Строка истории — через [HistoryRow]. */
private class HistoryRowItemContent(
    private val items: List<ProductHistoryEntry>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val h = items[index]
        HistoryRow(h)
    }
}
