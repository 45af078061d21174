/*
 * Saves a new photo order by sending an update for each photo whose position changed, stores a
 * failure summary in photoOrderError, then reloads the product.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal suspend fun reorderPhotosAndReload(
    ordered: List<ProductPhoto>,
    container: AppContainer,
    photoOrderError: MutableState<String?>,
    productId: Int,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
) {
    // Every failure is counted, but only the last failure's humanized message is kept.
    var lastFailure: String? = null
    var failed = 0
    // Only photos whose stored position differs from their new index are updated.
    ordered.forEachIndexed { index, photo ->
        if (photo.sortOrder != index) {
            runCatching {
                ProductsApi.updatePhotoSortOrder(container.apiClient, photo.id, index)
            }.onFailure { e ->
                failed++
                lastFailure = e.humanized()
            }
        }
    }
    // With no failures the error is cleared; for example, two failed updates among three photos
    // yields "(2 из 3)".
    photoOrderError.value = if (failed > 0) {
        "Порядок фото не сохранился ($failed из ${ordered.size}): ${lastFailure ?: ""}"
    } else null
    reload(container, productId, product, error)
}
