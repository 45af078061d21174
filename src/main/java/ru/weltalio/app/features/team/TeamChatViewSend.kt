/*
 * Sends a chat message, as a reply when a reply target is set, then clears the draft and reply
 * target and reloads the channel; failures become a readable error.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

suspend fun teamChatViewSend(
    container: AppContainer,
    channelId: String,
    text: String,
    replyTo: MutableState<TeamMessage?>,
    draft: MutableState<String>,
    messages: MutableState<List<TeamMessage>>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>
) {
    try {
        // If this throws, the draft and reply target are left unchanged.
        TeamApi.sendMessage(container.apiClient, channelId, text, replyTo.value?.id)
        draft.value = ""
        replyTo.value = null
        teamChatViewLoad(container, channelId, messages, error)
    } catch (e: Exception) {
        error.value = e.humanized()
    } finally {
        // Cleared whether sending succeeded or failed.
        sending.value = false
    }
}
