package ru.weltalio.app.features.support

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Принять фото из системного пикера в очередь вложений. Чтение — на IO, не на главном
 * потоке. Нечитаемые файлы не добавляются, а показывают ошибку; остальные добавляются.
 */
internal suspend fun pickSupportPhotos(
    state: SupportFilesState,
    uris: List<Uri>,
    context: Context,
) {
    val read = withContext(Dispatchers.IO) { readSupportPhotos(uris, context) }
    // Unlike documents, an unreadable photo does not abort; the error is set and the readable
    // photos are still added.
    if (read.any { it == null }) state.error = "Фото не прочиталось — выберите другое."
    val picked =
        read.filterNotNull().map { file ->
            SupportFile(file.name, file.mime, file.bytes)
        }
    state.add(picked)
}
