/*
 * Returns a handler that sets the sending flag at once, then runs the forward in a coroutine on
 * the given scope.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer

inline fun teamChatViewForwardLaunch(
    scope: CoroutineScope,
    msg: TeamMessage,
    container: AppContainer,
    pickedKey: String,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
    forwarding: MutableState<TeamMessage?>
): () -> Unit = {
    sending.value = true
    scope.launch {
        // This call resets sending and forwarding once the request finishes.
        teamChatViewForward(msg, container, pickedKey, error, sending, forwarding)
    }
}
