/*
 * Deletes the market account, confirmed with the password. It hands control to onDeleted on
 * success and otherwise shows the error.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal suspend fun marketDeleteAccount(
    container: AppContainer,
    password: MutableState<String>,
    onDeleted: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val value = password.value
        MarketParityApi.deleteMarketAccount(container.apiClient, value)
    }.onSuccess {
        // busy stays true on success because only the failure branch clears it.
        onDeleted()
    }.onFailure {
        error.value = it.humanized()
        busy.value = false
    }
}
