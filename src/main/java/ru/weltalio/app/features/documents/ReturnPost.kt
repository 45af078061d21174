/*
 * Makes one attempt to post a return, storing either the returned DTO in item or a humanized error
 * message in error.
 */
package ru.weltalio.app.features.documents

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

/** Одна попытка проведения возврата (ошибка — в `error`). */
internal suspend fun postReturn(
    container: AppContainer,
    returnId: Int,
    source: Int?,
    item: MutableState<ReturnDTO?>,
    error: MutableState<String?>,
    isActing: MutableState<Boolean>,
) {
    runCatching { ReturnsApi.post(container.apiClient, returnId, source) }
        .onSuccess { item.value = it }
        .onFailure { error.value = it.humanized() }
    // Cleared after either outcome, so the acting flag drops whether the post succeeded or failed.
    isActing.value = false
}
