/*
 * Renders the order at a lazy-list index as an order card whose click action marks that order as
 * opened.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

public class SalesOrderItemContent(
    private val items: List<OrderDTO>,
    private val openedState: MutableState<OrderDTO?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val order = items[index]
        // Remembered per order, so recompositions reuse one action until the row's order changes.
        val onOpen = remember(order) { OpenOrderAction(order, openedState) }
        OrderCard(
            order,
            onOpen
        )
    }
}
