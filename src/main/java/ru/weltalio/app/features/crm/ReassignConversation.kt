package ru.weltalio.app.features.crm

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import kotlin.coroutines.cancellation.CancellationException

/**
 * Shared body of the assign toggle: an assigned conversation is released,
 * an unassigned one is taken; the thread is then reloaded.
 */
internal suspend fun reassignConversation(
    d: ConversationDetail,
    container: AppContainer,
    id: Int,
    detail: MutableState<ConversationDetail?>,
    errorMessage: MutableState<String?>,
    isAssignBusy: MutableState<Boolean>,
) {
    try {
        // The choice follows the snapshot `d`, not a fresher detail. An assignee means release.
        if (d.assignee != null) CrmApi.release(container.apiClient, id) else CrmApi.take(container.apiClient, id)
        loadConversation(container, id, detail, errorMessage)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorMessage.value = humanized(e)
    } finally {
        // Cleared on success and on failure.
        isAssignBusy.value = false
    }
}
