package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

/**
 * Удаляет медиа на сервере (ошибка игнорируется), убирает его из списка фото
 * и отмечает, что есть изменения.
 */
internal suspend fun deleteMediaAndUpdate(
    container: AppContainer,
    media: MediaDTO,
    photos: MutableState<List<MediaDTO>>,
    changed: MutableState<Boolean>,
) {
    // Any server failure is swallowed, so the photo still leaves the local list and changed is
    // set.
    runCatching { MarketApi.deleteMedia(container.apiClient, media.id) }
    val filtered = photos.value.filter { it.id != media.id }
    photos.value = filtered
    changed.value = true
}
