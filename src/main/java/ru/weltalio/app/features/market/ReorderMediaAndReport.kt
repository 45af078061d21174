/*
 * Sends the new media order to the server as ids and, on any failure, puts a readable message into
 * the error state.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

/**
 * Отправляет новый порядок медиа; при ошибке — errorMessage.value = humanized(e).
 */
internal suspend fun reorderMediaAndReport(
    container: AppContainer,
    next: List<MediaDTO>,
    errorMessage: MutableState<String?>,
) {
    val result = runCatching { MarketParityApi.reorderMedia(container.apiClient, next.map { it.id }) }
    // Success leaves the previous message untouched.
    result.exceptionOrNull()?.let { errorMessage.value = it.humanized() }
}
