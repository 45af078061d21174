package ru.weltalio.app.features.crm

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import kotlin.coroutines.cancellation.CancellationException

/**
 * Shared body of task creation: creates a team task linked to the
 * conversation, titled with the contact name (or phone when the name is empty).
 */
internal suspend fun createConversationTask(
    container: AppContainer,
    d: ConversationDetail,
    taskNotice: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    try {
        // An empty contact name falls back to the phone.
        val nameOrPhone = d.contactName.ifEmpty { d.contactPhone }
        CrmApi.createTeamTask(
            container.apiClient,
            "Диалог: $nameOrPhone",
            d.subject,
            d.id,
            "Диалог №${d.id}",
        )
        // The notice is set only after the task is created; on failure only the error changes.
        taskNotice.value = "Задача создана — раздел «Команда»."
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorMessage.value = humanized(e)
    }
}
