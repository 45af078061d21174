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
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer

class TeamChatMessageItem(
    private val items: List<TeamMessage>,
    private val messages: MutableState<List<TeamMessage>>,
    private val isDirect: Boolean,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val channel: String,
    private val dealsChannel: Boolean,
    private val onOpenConversation: (String) -> Unit,
    private val photoOpen: MutableState<TeamMessage?>,
    private val videoOpen: MutableState<TeamMessage?>,
    private val errorMessage: MutableState<String?>,
    private val lookingUpDeal: MutableState<Boolean>,
    private val openedDealId: MutableState<Long?>,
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
        // The row comes from items, but its neighbours are read from messages.value at the same
        // index, so grouping is only right while both lists hold the same order.
        val message = items[index]
        // At index 0 previous is null, and after the last message next is null.
        val previous = messages.value.getOrNull(index - 1)
        val next = messages.value.getOrNull(index + 1)
        val sameDay = chatDayKey(message) == chatDayKey(previous)
        // A new group starts on a new day or when the author changes.
        val startsGroup = !(sameDay && sameChatAuthor(previous, message))
        // The last message always ends a group; otherwise a change of author or of day ends it.
        val endsGroup = next == null || !sameChatAuthor(message, next) ||
            chatDayKey(next) != chatDayKey(message)

        // The first row gets no top gap even when it starts a group.
        Column(
            modifier = Modifier.padding(top = if (startsGroup && index > 0) 8.dp else 0.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            if (!sameDay) {
                // No separator is drawn when the day has no title.
                chatDayTitle(message)?.let { ChatDaySeparator(it) }
            }
            // Direct chats never show author names or avatars; elsewhere the name appears only on
            // the first message of a group.
            val showAuthor = startsGroup && !isDirect
            val showAvatar = !isDirect

            val onPhotoClick = remember { { photo: TeamMessage -> photoOpen.value = photo } }
            val onVideoClick = remember { { video: TeamMessage -> videoOpen.value = video } }
            // Keyed on message so the callback always targets the id of the message now shown.
            val onReact = remember(scope, container, message, channel) {
                { emoji: String ->
                    scope.launch {
                        try {
                            val updated = container.teamRepository.react(channel, message.id, emoji)
                            // Swaps in the server's copy by id; if no entry has that id, the list
                            // stays as it was.
                            messages.value = messages.value.map { if (it.id == updated.id) updated else it }
                        } catch (e: Exception) {
                            // The exception's message may be null, which clears the error text.
                            errorMessage.value = e.message
                        }
                    }
                    // Returns Unit rather than the launched Job, so the lambda fits a
                    // Unit-returning callback.
                    Unit
                }
            }
            val onDealClick = remember(scope, container) {
                { dealNumber: String ->
                    scope.launch {
                        // The finally block clears the flag on success and on failure, so the
                        // lookup indicator never stays on.
                        lookingUpDeal.value = true
                        try {
                            openedDealId.value = container.dealsRepository.findDealId(dealNumber)
                        } catch (e: Exception) {
                            errorMessage.value = e.message
                        } finally {
                            lookingUpDeal.value = false
                        }
                    }
                    Unit
                }
            }
            val onVote = remember(scope, container, message, channel) {
                { option: Int ->
                    scope.launch {
                        try {
                            val updated = container.teamRepository.votePoll(channel, message.id, option)
                            messages.value = messages.value.map { if (it.id == updated.id) updated else it }
                        } catch (e: Exception) {
                            errorMessage.value = e.message
                        }
                    }
                    Unit
                }
            }
            val onReply = remember(message) { { replyTo.value = message } }
            val onForward = remember(message) { { forwarding.value = message } }
            val onEdit = remember(message) {
                {
                    // Seeds the editor with the current text so editing starts from it.
                    editTarget.value = message
                    editText.value = message.text
                }
            }
            val onDelete = remember(scope, container, message, channel) {
                {
                    scope.launch {
                        try {
                            // The message is removed locally only after this call returns; on
                            // failure the list is untouched.
                            container.teamRepository.deleteMessage(channel, message.id)
                            messages.value = messages.value.filterNot { it.id == message.id }
                        } catch (e: Exception) {
                            errorMessage.value = e.message
                        }
                    }
                    Unit
                }
            }

            TeamMessageBubble(
                message,
                onPhotoClick,
                onVideoClick,
                onReact,
                dealsChannel,
                onDealClick,
                onVote,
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
