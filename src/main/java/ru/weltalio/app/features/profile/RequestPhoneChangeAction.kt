/*
 * Submits the new phone number and password through AccountApi. On success it stores the returned
 * request, empties both inputs and reports that the request was sent; on failure it shows a
 * humanized error.
 */
package ru.weltalio.app.features.profile

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

suspend fun requestPhoneChangeAction(
    container: AppContainer,
    newPhone: MutableState<String>,
    phonePassword: MutableState<String>,
    request: MutableState<PhoneChangeRequest?>,
    message: MutableState<String>,
    isSendingPhone: MutableState<Boolean>,
) {
    runCatching {
        AccountApi.requestPhoneChange(
            container.apiClient,
            newPhone.value.trim(),
            phonePassword.value,
        )
    }.onSuccess {
        request.value = it
        newPhone.value = ""
        phonePassword.value = ""
        message.value = "Заявка отправлена оператору."
    }.onFailure { message.value = it.humanized() }

    // Cleared whether the request succeeded or failed.
    isSendingPhone.value = false
}
