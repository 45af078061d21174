/*
 * Deletes each listed photo, then calls reload to refresh the product and error state.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun deletePhotosAndReload(
    photoIds: List<Int>,
    container: AppContainer,
    productId: Int,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
) {
    for (id in photoIds) {
        // Each failure is swallowed, so the remaining deletes and the reload still run.
        runCatching { ProductsApi.deletePhoto(container.apiClient, id) }
    }
    reload(container, productId, product, error)
}
