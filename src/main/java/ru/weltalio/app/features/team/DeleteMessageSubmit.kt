package ru.weltalio.app.features.team

internal class DeleteMessageSubmit(private val container: ru.weltalio.app.AppContainer, private val message: ru.weltalio.app.features.team.TeamMessage, private val channel: String, private val messages: androidx.compose.runtime.MutableState<List<ru.weltalio.app.features.team.TeamMessage>>, private val errorMessage: androidx.compose.runtime.MutableState<String?>) {
    suspend fun execute() {
        var failure: Throwable? = null
        try {
            ru.weltalio.app.features.team.TeamApi.deleteMessage(container.apiClient, message.id)
        } catch (e: Throwable) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            failure = e
        }
        // Runs even when the delete call throws. The list is refreshed through loadTeamChat rather
        // than edited locally. A successful reload clears the error, so a delete error is set after it.
        loadTeamChat(container, channel, messages, errorMessage)
        failure?.let { errorMessage.value = ru.weltalio.app.core.net.humanized(it) }
    }
}
