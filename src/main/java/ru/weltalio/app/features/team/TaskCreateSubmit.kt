/*
 * Creates a task from the sheet's form state. On success it clears the saving flag and then calls
 * onCreated before onDismiss. On failure it stores a readable error and clears saving instead.
 */
package ru.weltalio.app.features.team

internal class TaskCreateSubmit(private val onCreated: () -> Unit, private val onDismiss: () -> Unit, private val container: ru.weltalio.app.AppContainer, private val title: androidx.compose.runtime.MutableState<String>, private val description: androidx.compose.runtime.MutableState<String>, private val assignee: androidx.compose.runtime.MutableState<Int?>, private val priority: androidx.compose.runtime.MutableState<String>, private val saving: androidx.compose.runtime.MutableState<Boolean>, private val error: androidx.compose.runtime.MutableState<String?>) {
    suspend fun execute() {
        // A failed request leaves the sheet open so the task can be sent again.
        try {
            // Title and description are trimmed of surrounding whitespace. The assignee may be
            // null, and the priority is passed unchanged.
            ru.weltalio.app.features.team.TeamApi.createTask(container.apiClient, title.value.trim().toString(), description.value.trim().toString(), assignee.value, priority.value)
        } catch (e: Throwable) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            error.value = ru.weltalio.app.core.net.humanized(e)
            saving.value = false
            return
        }
        // Saving is reset before either callback runs.
        saving.value = false
        onCreated.invoke()
        onDismiss.invoke()
    }
}
