/*
 * Wraps one suspend permission refresh so that a busy state resets after it.
 */
package ru.weltalio.app.features.profile

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

/**
 * Обновить права пользователя, затем снять флаг занятости.
 */
internal suspend fun refreshPermissionsAndClearBusy(container: AppContainer, busy: MutableState<Boolean>) {
    container.authStore.refreshPermissions(container.apiClient)
    // Skipped if the refresh throws, so busy then stays true.
    busy.value = false
}
