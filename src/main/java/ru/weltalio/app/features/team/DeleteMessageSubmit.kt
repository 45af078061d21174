package ru.weltalio.app.features.team

internal class DeleteMessageSubmit(private val container: ru.weltalio.app.AppContainer, private val message: ru.weltalio.app.features.team.TeamMessage, private val channel: String, private val messages: androidx.compose.runtime.MutableState<List<ru.weltalio.app.features.team.TeamMessage>>, private val errorMessage: androidx.compose.runtime.MutableState<String?>) {
    suspend fun execute() {
        try {
            ru.weltalio.app.features.team.TeamApi.deleteMessage(container.apiClient, message.id)
        } catch (e: Throwable) {
        }
        // Runs even when the delete call throws. The list is refreshed through loadTeamChat rather
        // than edited locally.
        loadTeamChat(container, channel, messages, errorMessage)
    }
}
