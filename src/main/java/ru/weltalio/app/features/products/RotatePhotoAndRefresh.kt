/*
 * Rotates a product photo on the server, evicts its old URLs from the media cache and reloads the
 * product into the shared state. If the reloaded photo is missing or still has an unchanged URL,
 * it bumps that photo's entry in the revision map so the image loads again. Failures show a toast.
 * The rotating-photo marker is cleared whether the rotation succeeded, failed or was cancelled.
 */
package ru.weltalio.app.features.products

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.MediaCache
import ru.weltalio.app.core.net.humanized

internal suspend fun rotatePhotoAndRefresh(
    container: AppContainer,
    photo: ProductPhoto,
    context: Context,
    oldUrls: List<String>,
    photoRevisions: SnapshotStateMap<Int, Long>,
    productId: Int,
    product: MutableState<ProductDetail?>,
    errorMessage: MutableState<String?>,
    rotatingPhotoId: MutableState<Int?>,
) {
    try {
        ProductsApi.rotatePhoto(container.apiClient, photo.id)
        MediaCache.evict(context, oldUrls)
        reload(container, productId, product, errorMessage)
        // Если фото пропало или какой-либо из его URL не сменился,
        // поднимаем ревизию, чтобы картинка перезагрузилась.
        val updated = product.value?.photos?.firstOrNull { it.id == photo.id }
        if (updated == null ||
            updated.effectiveUrl == photo.effectiveUrl ||
            updated.thumbnailUrl == photo.thumbnailUrl) {
            photoRevisions[photo.id] = MediaCache.nextRevision(photoRevisions[photo.id])
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of reporting it as a rotation
        // error.
        if (e is CancellationException) throw e
        Toast.makeText(context, "Не удалось повернуть: ${e.humanized()}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs in every outcome, so the UI never stays stuck in the rotating state.
        rotatingPhotoId.value = null
    }
}
