/*
 * Turns a click into a no-argument callback that launches the message delete in the given
 * coroutine scope and returns at once.
 */
package ru.weltalio.app.features.team

import kotlinx.coroutines.launch

internal class DeleteMessageClick(private val scope: kotlinx.coroutines.CoroutineScope, private val container: ru.weltalio.app.AppContainer, private val message: ru.weltalio.app.features.team.TeamMessage, private val channel: String, private val messages: androidx.compose.runtime.MutableState<List<ru.weltalio.app.features.team.TeamMessage>>, private val errorMessage: androidx.compose.runtime.MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        this.launchDelete();
    }

    private fun launchDelete() {
        // Each click builds a fresh DeleteMessageSubmit, so repeated clicks start independent
        // deletes.
        scope.launch { DeleteMessageSubmit(container, message, channel, messages, errorMessage).execute() }
    }
}
