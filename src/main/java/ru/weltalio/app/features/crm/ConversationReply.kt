/*
 * Sends a reply to a conversation and, if the send succeeds, clears the draft and reloads the
 * detail so the new message shows.
 */
package ru.weltalio.app.features.crm

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun sendConversationReply(
    container: AppContainer,
    id: Int,
    text: String,
    draft: MutableState<String>,
    detail: MutableState<ConversationDetail?>,
    errorMessage: MutableState<String?>,
    isSending: MutableState<Boolean>,
) {
    try {
        CrmApi.reply(container.apiClient, id, text)
        // The draft is cleared only after the reply call returns, so a failed send keeps the typed
        // text.
        draft.value = ""
        loadConversation(container, id, detail, errorMessage)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.humanized()
    } finally {
        // Resets the sending flag on success, failure or cancellation.
        isSending.value = false
    }
}
