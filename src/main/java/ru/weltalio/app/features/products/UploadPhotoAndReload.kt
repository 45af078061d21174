/*
 * Uploads raw photo bytes for a product, then reloads it into the shared state. An upload
 * exception propagates, so the reload is skipped.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

private suspend fun uploadPhotoAndReload(
    bytes: ByteArray,
    container: AppContainer,
    productId: Int,
    product: MutableState<ProductDetail?>,
    errorMessage: MutableState<String?>,
) {
    ProductsApi.uploadPhoto(container.apiClient, productId, bytes)
    reloadProduct(container, productId, product, errorMessage)
}
