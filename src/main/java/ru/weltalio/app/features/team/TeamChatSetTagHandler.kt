package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import java.util.concurrent.CancellationException

class TeamChatSetTagHandler(private val scope: CoroutineScope, private val container: AppContainer, private val message: TeamMessage, private val errorMessage: MutableState<String?>, private val channel: String, private val messages: MutableState<List<TeamMessage>>) : (String) -> Unit {
    override fun invoke(tagId: String) {
        scope.launch {
            val failure = runCatching { TeamApi.setTag(container.apiClient, message.id, tagId) }
                .onFailure { e -> if (e is CancellationException) throw e }.exceptionOrNull()
            // Reloads even after a failure, so the list shows current tags. A successful reload
            // clears the error, so a tag error is set after it.
            loadTeamChat(container, channel, messages, errorMessage)
            failure?.let { errorMessage.value = it.humanized() }
        }
    }
}
