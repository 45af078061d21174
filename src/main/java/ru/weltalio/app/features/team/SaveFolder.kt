/*
 * Sends the complete folder list to the server and updates local state only after that call
 * succeeds. On failure it keeps the old folders, shows the error and still closes the editor.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

/** Сохранение редактируемой папки. */
internal suspend fun saveFolder(
        container: AppContainer,
        next: List<ChatFolder>,
        remove: Boolean,
        edited: ChatFolder,
        folders: MutableState<List<ChatFolder>>,
        customFolder: MutableState<String?>,
        folderEdit: MutableState<ChatFolder?>,
        errorMessage: MutableState<String>
) {
    try {
        TeamApi.saveFolders(container.apiClient, next)
        folders.value = next
        // After a removal no custom folder is selected; otherwise the edited folder becomes the
        // selected one.
        customFolder.value = if (remove) null else edited.id
        folderEdit.value = null
    } catch (t: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a save error.
        throw t
    } catch (t: Exception) {
        errorMessage.value = "Не получилось сохранить папку: " + t.humanized()
        folderEdit.value = null
    }
}
