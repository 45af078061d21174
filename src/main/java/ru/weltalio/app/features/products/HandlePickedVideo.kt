/*
 * Validates a picked video, copies it into the cache on the IO dispatcher, then hands the file and
 * its MIME type to send for upload. Errors are written to the shared error state as user-facing
 * messages.
 */
package ru.weltalio.app.features.products

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.weltalio.app.AppContainer

/** Загружает выбранный из галереи файл — копирование идёт в фоне. */
internal suspend fun handlePickedVideo(
    scope: CoroutineScope,
    mime: String?,
    context: Context,
    productId: Int,
    ext: String,
    uri: Uri,
    container: AppContainer,
    onChanged: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    error.value = null
    // Without a MIME type the upload cannot be described, so it stops before any copying.
    if (mime == null) {
        error.value = "Не удалось определить тип файла."
        return
    }
    busy.value = true
    // The copy runs off the calling dispatcher; busy covers only this copy step.
    val file = withContext(Dispatchers.IO) { copyPickedFile(context, productId, ext, uri) }
    busy.value = false
    // Null covers both an unopenable stream and any exception during copying.
    if (file == null) {
        error.value = "Не удалось прочитать файл."
        return
    }
    send(scope, container, productId, onChanged, error, busy, file, mime)
}
