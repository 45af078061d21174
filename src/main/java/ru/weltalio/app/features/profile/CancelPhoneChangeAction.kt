/*
 * Asks the server through AccountApi to cancel the pending phone change, then drops the held
 * request on success or shows a humanized error.
 */
package ru.weltalio.app.features.profile

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

suspend fun cancelPhoneChangeAction(
    container: AppContainer,
    request: MutableState<PhoneChangeRequest?>,
    message: MutableState<String>,
) {
    // runCatching puts any failure into the message instead of throwing it to the caller.
    runCatching {
        AccountApi.cancelPhoneChange(container.apiClient)
    }.onSuccess { request.value = null }
        .onFailure { message.value = it.humanized() }
}
