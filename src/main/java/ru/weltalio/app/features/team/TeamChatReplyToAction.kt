/*
 * When invoked, stores its message in shared state as the message being replied to.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState

class TeamChatReplyToAction(private val message: TeamMessage, private val replyTo: MutableState<TeamMessage?>) : () -> Unit {
    override fun invoke() {
        replyTo.value = message
    }
}
