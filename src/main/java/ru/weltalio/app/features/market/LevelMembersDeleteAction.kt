/*
 * Deletes the given access level by its id, stores any failure as a humanized error message, then
 * calls onChanged.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

suspend fun deleteLevelMember(
    container: AppContainer,
    level: AccessLevelDTO,
    error: MutableState<String?>,
    onChanged: () -> Unit
) {
    try {
        MarketParityApi.deleteAccessLevel(container.apiClient, level.id)
    } catch (e: Throwable) {
        error.value = e.humanized()
    }
    // Called whether or not the deletion succeeded.
    onChanged()
}
