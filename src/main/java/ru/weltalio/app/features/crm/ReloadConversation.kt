/*
 * Reloads a conversation by passing its id and state holders straight to loadConversation, with no
 * extra handling.
 */
package ru.weltalio.app.features.crm

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun reloadConversation(
    container: AppContainer,
    id: Int,
    detail: MutableState<ConversationDetail?>,
    errorMessage: MutableState<String?>,
) {
    loadConversation(container, id, detail, errorMessage)
}
