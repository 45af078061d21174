/*
 * Compresses a chosen image, uploads it as a product photo and reloads the card, reporting
 * failures through the shared page error.
 */
package ru.weltalio.app.features.products

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ImageCompressor
import ru.weltalio.app.core.net.humanized

/** Сжать и загрузить фото объявления → перезагрузить карточку. */
suspend fun uploadPhotoAndReload(
  context: Context, uri: Uri, container: AppContainer, productId: Int,
  uploadingPhotos: MutableState<Int>, product: MutableState<ProductDetail?>, errorMessage: MutableState<String?>,
) {
  // This is a counter rather than a flag, so each overlapping upload adds one and its finally
  // block subtracts it.
  uploadingPhotos.value = uploadingPhotos.value + 1
  try {
    // A null from the compressor ends the call quietly, and finally still decrements the counter.
    val bytes = ImageCompressor.compress(context, uri) ?: return
    ProductsApi.uploadPhoto(container.apiClient, productId, bytes)
    reload(container, productId, product, errorMessage)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    // ошибка загрузки показывается пользователю
    errorMessage.value = e.humanized()
  } finally { uploadingPhotos.value = uploadingPhotos.value - 1 }
}
