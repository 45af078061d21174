/*
 * Fetches one conversation through CrmApi into caller-owned state; a success leaves errorMessage
 * as it was.
 */
package ru.weltalio.app.features.crm

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import kotlin.coroutines.cancellation.CancellationException

/** Загружает беседу в [detail]; ошибка — в [errorMessage], прежние данные остаются. */
internal suspend fun loadConversation(
    container: AppContainer,
    id: Int,
    detail: MutableState<ConversationDetail?>,
    errorMessage: MutableState<String?>,
) {
    try {
        detail.value = CrmApi.conversation(container.apiClient, id)
    } catch (e: CancellationException) {
        // Rethrown so cancellation still stops the coroutine instead of becoming an error message.
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.humanized()
    }
}
