package ru.weltalio.app.features.market

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ImageCompressor

/**
 * Загрузка фото: uploading += 1, сжатие (null → выход), uploadPhoto,
 * добавление результата в photos; в `finally` → uploading -= 1.
 * Исключения при загрузке игнорируются.
 */
internal suspend fun uploadPhotoWithProgress(
    context: Context,
    uri: Uri,
    container: AppContainer,
    id: Int,
    uploading: MutableIntState,
    photos: MutableState<List<MediaDTO>>,
    changed: MutableState<Boolean>,
) {
    // Incremented before try, so finally runs after the early return and after failures and
    // decrements once.
    uploading.intValue = uploading.intValue + 1
    try {
        val bytes = ImageCompressor.compress(context, uri) ?: return
        // Passes the photo count before appending, the index this photo gets once added.
        val dto = MarketApi.uploadPhoto(container.apiClient, id, bytes, photos.value.size)
        photos.value = photos.value + dto
        changed.value = true
    } catch (e: Exception) {
        // ошибка загрузки не показывается
    } finally {
        uploading.intValue = uploading.intValue - 1
    }
}
