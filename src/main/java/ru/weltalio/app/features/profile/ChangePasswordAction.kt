/*
 * Sends the current and new passwords through AccountApi. On success it clears all three password
 * fields and shows a confirmation; on failure it shows a humanized error.
 */
package ru.weltalio.app.features.profile

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

suspend fun changePasswordAction(
    container: AppContainer,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    message: MutableState<String>,
    isSavingPassword: MutableState<Boolean>,
) {
    runCatching {
        // confirmPassword is neither sent nor compared here; it is only cleared on success.
        AccountApi.changePassword(
            container.apiClient,
            currentPassword.value,
            newPassword.value,
        )
    }.onSuccess {
        currentPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        message.value = "Пароль изменён. Следующий вход — с новым паролем."
    }.onFailure { message.value = it.humanized() }

    // Cleared whether the request succeeded or failed.
    isSavingPassword.value = false
}
