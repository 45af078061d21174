/*
 * Creates a named access level on the server, then refreshes the shared level list through
 * loadAccessLevels.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

suspend fun createAccessLevelAndReload(
    container: AppContainer,
    name: String,
    error: MutableState<String?>,
    levels: MutableState<List<AccessLevelDTO>>,
    loading: MutableState<Boolean>
) {
    try {
        MarketParityApi.createAccessLevel(container.apiClient, name)
    } catch (e: Throwable) {
        error.value = e.humanized()
    }
    // Runs even when the create failed, after the error message has been set.
    loadAccessLevels(container, levels, error, loading)
}
