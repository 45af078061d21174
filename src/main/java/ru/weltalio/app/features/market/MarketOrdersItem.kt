/*
 * Renders the order at an index as an OrderCard whose click stores that order in openedState. The
 * remembered callback is reused across recompositions until the order changes.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MarketOrdersItem(
    val items: List<OrderDTO>,
    val openedState: MutableState<OrderDTO?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val order = items[index]
        val openOrder = remember(order) {
            {
                openedState.value = order
            }
        }
        OrderCard(order, openOrder)
    }
}
