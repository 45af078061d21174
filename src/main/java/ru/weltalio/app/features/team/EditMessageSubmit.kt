/*
 * Sends the edited text to the server. Only on success does it close edit mode and reload the
 * channel's chat. Any failure goes to the shared error state.
 */
package ru.weltalio.app.features.team

internal class EditMessageSubmit(private val container: ru.weltalio.app.AppContainer, private val target: ru.weltalio.app.features.team.TeamMessage, private val editText: androidx.compose.runtime.MutableState<String>, private val editTarget: androidx.compose.runtime.MutableState<ru.weltalio.app.features.team.TeamMessage?>, private val channel: String, private val messages: androidx.compose.runtime.MutableState<List<ru.weltalio.app.features.team.TeamMessage>>, private val errorMessage: androidx.compose.runtime.MutableState<String?>) {
    suspend fun execute() {
        try {
            // The text is sent exactly as typed, without trimming.
            ru.weltalio.app.features.team.TeamApi.editMessage(container.apiClient, target.id, editText.value)
        } catch (e: Throwable) {
            // Cancellation is rethrown. Other failures keep the edit target and text, so the edit
            // can be retried.
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            errorMessage.value = ru.weltalio.app.core.net.humanized(e)
            return
        }
        // The edit target is cleared and the chat reloaded once the edit call succeeds.
        editTarget.value = null
        loadTeamChat(container, channel, messages, errorMessage)
    }
}
