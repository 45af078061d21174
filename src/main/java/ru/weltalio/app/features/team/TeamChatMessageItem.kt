/*
 * Renders one row of the team chat list from a message and its neighbours in the same list. The
 * neighbours decide the day separator, the group spacing and whether the author name shows. It
 * builds remembered handlers that write into the caller's MutableState holders or take the given
 * scope, and passes them all to TeamMessageBubble. The caller owns every state holder; this class
 * only reads and writes them.
 */
package ru.weltalio.app.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.weltalio.app.AppContainer

/**
 * One instance serves every index, so items must be the list being displayed, since rows are
 * looked up in it directly.
 */
class TeamChatMessageItem(
    private val items: List<TeamMessage>,
    private val messages: MutableState<List<TeamMessage>>,
    private val isDirect: Boolean,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val channel: String,
    private val dealsChannel: Boolean,
    private val onOpenConversation: ((Int) -> Unit)?,
    private val photoOpen: MutableState<String?>,
    private val videoOpen: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val lookingUpDeal: MutableState<String?>,
    private val openedDealId: MutableState<Int?>,
    private val replyTo: MutableState<TeamMessage?>,
    private val forwarding: MutableState<TeamMessage?>,
    private val editTarget: MutableState<TeamMessage?>,
    private val editText: MutableState<String>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The row and its neighbours come from the same rendered list.
        val message = items[index]
        // getOrNull gives null past either end, so row 0 has no previous message and the last row
        // has no next.
        val previous = items.getOrNull(index - 1)
        val next = items.getOrNull(index + 1)
        val sameDay = chatDayKey(message) == chatDayKey(previous)
        // A new group starts on a new day or when the author changes.
        val startsGroup = !(sameDay && sameChatAuthor(previous, message))
        // A group ends at the last row, at an author change or at a day change. With authors A, A,
        // B, row 1 ends a group and row 2 starts one.
        val endsGroup = next == null || !sameChatAuthor(message, next) ||
            chatDayKey(next) != chatDayKey(message)

        Column(
            modifier = Modifier.padding(top = if (startsGroup && index > 0) 8.dp else 0.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            if (!sameDay) {
                // A separator appears only on a day change and only when chatDayTitle returns a
                // title.
                chatDayTitle(message)?.let { ChatDaySeparator(it) }
            }
            // Direct chats show neither name nor avatar. Elsewhere the avatar is on every row, but
            // the name is only on a group's first row.
            val showAuthor = startsGroup && !isDirect
            val showAvatar = !isDirect

            val onPhotoClick = remember { PhotoOpenSetter(photoOpen) }
            val onVideoClick = remember { VideoOpenSetter(videoOpen) }
            // Keyed on the message, so a reused row never acts on an earlier message. The messages
            // and errorMessage holders are not keys.
            val onReact = remember(scope, container, message, channel) {
                TeamChatReactEmojiHandler(scope, container, message, channel, messages, errorMessage)
            }
            val onTag = remember(scope, container, message, channel) {
                TeamChatSetTagHandler(scope, container, message, errorMessage, channel, messages)
            }
            // The deal lookup does not capture the message, so only scope and container are keys.
            val onDealClick = remember(scope, container) {
                TeamChatLookupDealHandler(scope, lookingUpDeal, container, openedDealId, errorMessage)
            }
            val onReply = remember(message) { TeamChatReplyToAction(message, replyTo) }
            val onForward = remember(message) { TeamChatForwardAction(message, forwarding) }
            val onEdit = remember(message) { teamChatViewEditAction(editTarget, editText, message) }
            val onDelete = remember(scope, container, message, channel) {
                DeleteMessageClick(scope, container, message, channel, messages, errorMessage)
            }

            TeamMessageBubble(
                message,
                onPhotoClick,
                onVideoClick,
                onReact,
                onTag,
                dealsChannel,
                onDealClick,
                onReply,
                onForward,
                onEdit,
                onDelete,
                onOpenConversation,
                showAuthor,
                showAvatar,
                endsGroup,
            )
        }
    }
}
