package ru.weltalio.app.features.crm

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

/**
 * Updates the logistics order stage; on failure restores the previous stage and shows the error.
 */
internal suspend fun updateLogisticsStage(
    container: AppContainer,
    id: Int,
    newStage: String,
    oldStage: String,
    onDone: () -> Unit,
    stageHolder: MutableState<String>,
    errorHolder: MutableState<String>
) {
    try {
        CrmApi.setLogisticsStage(container.apiClient, id, newStage)
        // Runs only when the request returned without throwing.
        onDone()
    } catch (e: Exception) {
        // The request threw, so the shown stage goes back to oldStage.
        stageHolder.value = oldStage
        errorHolder.value = e.humanized()
    }
}
