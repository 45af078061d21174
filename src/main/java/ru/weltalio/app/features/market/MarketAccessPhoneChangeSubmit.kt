/*
 * Submits a phone change request with the new phone and password. On success it clears both inputs
 * and reloads the pending request, so the screen shows the server's copy. busy is reset at the end
 * either way.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal suspend fun marketAccessPhoneChangeSubmit(
    container: AppContainer,
    newPhone: MutableState<String>,
    phonePassword: MutableState<String>,
    notice: MutableState<String?>,
    request: MutableState<PhoneChangeDTO?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val newPhoneValue = newPhone.value
        val password = phonePassword.value
        // Only the phone is trimmed; the password is sent exactly as typed.
        MarketParityApi.submitPhoneChange(container.apiClient, newPhoneValue.trim(), password)
    }.onSuccess {
        notice.value = "Заявка отправлена оператору."
        newPhone.value = ""
        phonePassword.value = ""
        // A failed reload clears the shown request.
        request.value = runCatching { MarketParityApi.phoneChangeRequest(container.apiClient) }.getOrNull()
    }.onFailure {
        // Reload errors are caught by the inner runCatching and never reach this branch; a failed
        // submit leaves the inputs and the shown request unchanged.
        error.value = it.humanized()
    }
    busy.value = false
}
