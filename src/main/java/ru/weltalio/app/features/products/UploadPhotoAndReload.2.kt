/*
 * Uploads photo bytes for the product, then reloads its state.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun uploadPhotoAndReload(
    bytes: ByteArray,
    container: AppContainer,
    productId: Int,
    product: MutableState<ProductDetail?>,
    error: MutableState<String?>,
) {
    // Not wrapped in runCatching, so an upload exception propagates and the reload is skipped.
    ProductsApi.uploadPhoto(container.apiClient, productId, bytes)
    reload(container, productId, product, error)
}
