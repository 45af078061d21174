package ru.weltalio.app.features.crm

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

/**
 * Shared body of the pin toggle: sends the new pin state, then notifies the
 * callers. On failure the optimistic toggle is rolled back.
 */
internal suspend fun setConversationPinned(
    container: AppContainer,
    d: ConversationDetail,
    want: Boolean,
    reload: () -> Unit,
    onChanged: () -> Unit,
    errorMessage: MutableState<String?>,
    pinned: MutableState<Boolean>,
    pinBusy: MutableState<Boolean>,
) {
    try {
        CrmApi.setPinned(container.apiClient, d.id, want)
        errorMessage.value = null
        reload()
        onChanged()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the screen neither rolls back the pin nor shows
        // an error.
        throw e
    } catch (e: Exception) {
        pinned.value = !want          // roll back the optimistic toggle
        errorMessage.value = humanized(e)
    } finally {
        // The busy flag clears on every path, cancellation included, so the toggle never stays
        // locked.
        pinBusy.value = false
    }
}
