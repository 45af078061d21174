/*
 * Withdraws the pending phone change request on the server. On success it clears the locally shown
 * request and posts a notice; a failure only sets the error state.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal suspend fun marketAccessPhoneChangeCancel(
    container: AppContainer,
    request: MutableState<PhoneChangeDTO?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Unlike the other market actions in this package, this function never touches a busy flag.
    runCatching {
        MarketParityApi.cancelPhoneChange(container.apiClient)
    }.onSuccess {
        request.value = null
        notice.value = "Заявка отозвана."
    }.onFailure {
        error.value = it.humanized()
    }
}
