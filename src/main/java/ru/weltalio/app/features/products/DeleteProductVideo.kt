/*
 * Deletes a product's uploaded video through ProductsApi and reports the outcome through the
 * caller's error and busy states. It calls onChanged only on success.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import kotlin.runCatching

/** Удаление уже загруженного видео. */
internal suspend fun deleteProductVideo(
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    container: AppContainer,
    productId: Int,
    onChanged: () -> Unit,
) {
    // Clears any stale message before the request.
    error.value = null
    busy.value = true
    runCatching { ProductsApi.deleteVideo(container.apiClient, productId) }
        .onSuccess { onChanged() }
        .onFailure { error.value = it.humanized() }
    // Reached after success and failure alike, so busy never stays set.
    busy.value = false
}
