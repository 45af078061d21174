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
    // Empty author or text get placeholders, so the forwarded message never reads blank.
    val from = msg.authorName.ifEmpty { "коллеги" }
    val body = msg.text.ifEmpty { "вложение" }
    val fwd = "↪ Переслано от $from:\n$body"
    // A failure only sets the error; both flags below reset either way.
    runCatching { TeamApi.sendMessage(container.apiClient, pickedKey, fwd) }
        .onFailure { error.value = it.humanized() }
    sending.value = false
    forwarding.value = null
}
