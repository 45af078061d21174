/*
 * Draws one chat message bubble for a lazy list, casting the item at index to a MarketMessageDTO.
 * Its callbacks set the lightbox URL, set the playing URL, or pass one URL and its video flag to
 * the saver as a single-item list, while the saver's busy state is passed to the bubble.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MarketOrderItemContent(
    private val items: List<Any?>,
    private val saver: MarketMediaSaver,
    private val lightbox: MutableState<String?>,
    private val playing: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index] as MarketMessageDTO
        MessageBubble(
            dto,
            saver.busy,
            { lightbox.value = it },
            { playing.value = it },
            { url, isVideo -> saver.save(listOf(MarketSaveItem(url, isVideo))) },
        )
    }
}
