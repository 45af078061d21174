/*
 * Sets a task's done status on the server, then bumps a reload counter.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState

import ru.weltalio.app.AppContainer

internal suspend fun setTaskDoneAndReload(
    container: AppContainer,
    task: TeamTask,
    done: Boolean,
    reloadKey: MutableState<Int>,
) {
    // Errors are ignored, and the reload still happens.
    runCatching { TeamApi.setTaskStatus(container.apiClient, task.id, done) }
    reloadKey.value++
}
