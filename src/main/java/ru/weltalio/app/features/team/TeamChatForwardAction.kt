/*
 * When invoked, stores its message in shared state as the message to forward.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState

class TeamChatForwardAction(private val message: TeamMessage, private val forwarding: MutableState<TeamMessage?>) : () -> Unit {
    override fun invoke() {
        forwarding.value = message
    }
}
