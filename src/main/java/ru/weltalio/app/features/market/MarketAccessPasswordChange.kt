/*
 * Sends a password change using the current and new values read from Compose state at call time.
 * It reports the result through the notice or error state, and busy is cleared whichever way the
 * call ends.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal suspend fun marketAccessPasswordChange(
    container: AppContainer,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val current = currentPassword.value
        val next = newPassword.value
        MarketParityApi.changePassword(container.apiClient, current, next)
    }.onSuccess {
        notice.value = "Пароль изменён."
        // Both fields are emptied only on success, so after a failure the typed values stay in
        // place.
        currentPassword.value = ""
        newPassword.value = ""
    }.onFailure {
        error.value = it.humanized()
    }
    busy.value = false
}
