/*
 * Sets a channel's muted state by reading the server's full muted set, editing it and saving it
 * back; `rows` changes only on failure.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.weltalio.app.AppContainer

internal suspend fun setChannelMuted(
    container: AppContainer,
    on: Boolean,
    row: ChatRow,
    rows: MutableState<List<ChatRow>>,
    errorMessage: MutableState<String>,
) {
    try {
        // Adding a channel already present or removing an absent one leaves the set unchanged.
        val set = TeamApi.muted(container.apiClient).toMutableSet()
        if (on) {
            set.add(row.channel)
        } else {
            set.remove(row.channel)
        }
        TeamApi.saveMuted(container.apiClient, set)
    } catch (cancellation: CancellationException) {
        // Rethrown before the catch-all, so a cancelled call is neither reverted nor reported.
        throw cancellation
    } catch (copy: Throwable) {
        // Saving failed: put the row's muted flag back to its previous value.
        rows.value = rows.value.map { if (it.channel == row.channel) it.copy(isMuted = !on) else it }
        errorMessage.value = "Не получилось изменить уведомления. Проверьте интернет."
    }
}
