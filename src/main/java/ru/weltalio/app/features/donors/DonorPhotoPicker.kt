/*
 * Compresses a picked image, uploads it as a donor photo, then reloads the donor detail and parts
 * preview state. The uploading counter covers each attempt.
 */
package ru.weltalio.app.features.donors

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ImageCompressor
import ru.weltalio.app.features.products.ProductList
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun donorPhotoPicker(context: Context, uri: Uri, container: AppContainer, donorId: Int, uploadingPhotos: MutableIntState, donor: MutableState<DonorDetail?>,
    partsPreview: MutableState<List<ProductList>>,
    errorMessage: MutableState<String?>) {
    // Raised before the try so that finally always lowers it, even when compression yields null
    // and the function returns early.
    uploadingPhotos.intValue++
    try {
        val bytes = ImageCompressor.compress(context, uri) ?: return
        DonorsApi.uploadPhoto(container.apiClient, donorId, bytes)
        donorDetailScreenReload(container, donorId, donor, partsPreview, errorMessage)
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error.
        throw e
    } catch (e: Exception) { /* upload errors are reported */
        errorMessage.value = e.message ?: e.toString()
    }
    finally {
        uploadingPhotos.intValue--
    }
}
