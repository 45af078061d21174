/*
 * Forwards a message to the chosen key and turns any failure into a readable error.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

suspend fun teamChatViewForward(
    msg: TeamMessage,
    container: AppContainer,
    pickedKey: String,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
    forwarding: MutableState<TeamMessage?>
) {
    runCatching { TeamApi.forwardMessage(container.apiClient, msg, pickedKey) }
        .onFailure { error.value = it.humanized() }
    // Reached after success or failure alike, because runCatching captures the exception instead
    // of throwing it.
    sending.value = false
    forwarding.value = null
}
