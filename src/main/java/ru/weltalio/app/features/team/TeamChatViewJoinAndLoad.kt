/*
 * Waits for an earlier job to finish, then reloads the channel's messages; with a null job the
 * load starts at once.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import ru.weltalio.app.AppContainer

suspend fun teamChatViewJoinAndLoad(
    pending: Job?,
    container: AppContainer,
    channelId: String,
    messages: MutableState<List<TeamMessage>>,
    error: MutableState<String?>
) {
    pending?.join()
    teamChatViewLoad(container, channelId, messages, error, true)
}
