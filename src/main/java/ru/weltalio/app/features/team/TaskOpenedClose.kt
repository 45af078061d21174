/*
 * Flips a task's status, closes the opened task and triggers a reload.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState

import ru.weltalio.app.AppContainer

internal suspend fun closeTaskAndReload(
    container: AppContainer,
    task: TeamTask,
    opened: MutableState<TeamTask?>,
    reloadKey: MutableState<Int>,
) {
    // Sends the inverse of isDone; any error is ignored.
    runCatching { TeamApi.setTaskStatus(container.apiClient, task.id, !task.isDone) }
    opened.value = null
    reloadKey.value++
}
