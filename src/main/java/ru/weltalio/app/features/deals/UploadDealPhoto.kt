/*
 * Compresses a picked image, uploads it for a deal and replaces the photo list with the server's
 * response, exposing progress and a readable error through the caller's states.
 */
package ru.weltalio.app.features.deals

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ImageCompressor
import ru.weltalio.app.core.net.humanized

internal suspend fun uploadDealPhoto(
  context: Context,
  uri: Uri,
  container: AppContainer,
  dealId: Int,
  isUploading: MutableState<Boolean>,
  uploadError: MutableState<String?>,
  photos: MutableState<List<DealPhoto>>,
) {
    isUploading.value = true
    try {
        val bytes = ImageCompressor.compress(context, uri)
        // A null result means the image could not be read, so the function returns without
        // uploading.
        if (bytes == null) {
            uploadError.value = "Не удалось прочитать фото — попробуйте другой снимок"
            return
        }
        val updated = DealPhotosApi.upload(container.apiClient, dealId, bytes)
        photos.value = updated
        uploadError.value = null
    } catch (e: CancellationException) {
        // Cancellation must propagate; only real upload failures below
        // become user-facing messages.
        throw e
    } catch (e: Exception) {
        uploadError.value = humanized(e)
    } finally {
        // Reset in finally so the flag clears on every exit, including the early return and
        // cancellation.
        isUploading.value = false
    }
}
