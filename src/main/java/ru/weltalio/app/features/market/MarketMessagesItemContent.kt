/*
 * Draws one message-thread row for a lazy list; tapping the row writes that thread's order into
 * openOrder.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MarketMessagesItemContent(
    private val items: List<Any?>,
    private val openOrder: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be in range and point at a MessageThreadDTO, or this throws.
        val dto = items[index] as MessageThreadDTO
        ThreadRow(dto) { openOrder.value = dto.order }
    }
}
