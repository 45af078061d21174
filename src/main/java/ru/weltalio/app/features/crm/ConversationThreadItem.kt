/*
 * Renders one message of a conversation thread as a lazy-list item, wiring its photo tap to the
 * shared photo state.
 */
package ru.weltalio.app.features.crm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ConversationThreadItem(
    private val items: List<CrmMessage>,
    private val photoFromMessage: MutableState<Int?>,
) : AppLazyItem {
    @Composable override fun LazyItemScope.invoke(
        index: Int,
    ) {
        val message = items[index]
        // The photo action is remembered per message, so the same object is reused across
        // recompositions until the message changes.
        MessageBubble(
            message = message,
            onOpenPhoto = remember(message) { MessagePhotoAction(message, photoFromMessage) },
        )
    }
}
