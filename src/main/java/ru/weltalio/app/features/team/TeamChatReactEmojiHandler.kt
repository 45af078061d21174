/*
 * Sends one emoji reaction for a message, then reloads the channel's messages into the shared
 * list, both inside a coroutine launched in the given scope.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer

class TeamChatReactEmojiHandler(private val scope: CoroutineScope, private val container: AppContainer, private val message: TeamMessage, private val channel: String, private val messages: MutableState<List<TeamMessage>>, private val errorMessage: MutableState<String?>) : (String) -> Unit {
    override fun invoke(emoji: String) {
        scope.launch {
            // A failed reaction is ignored; the chat is reloaded either way.
            runCatching { TeamApi.react(container.apiClient, message.id, emoji) }
            // The reload starts only after the reaction call has returned, so a successful
            // reaction is already included.
            loadTeamChat(container, channel, messages, errorMessage)
        }
    }
}
