package ru.weltalio.app.features.receipts

import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.ProductsApi

// Загрузка фото через ProductsApi; последний параметр uploadPhoto остаётся по умолчанию.
internal suspend fun receiptPhotoUploadEffect(container: AppContainer, productId: Int, imageBytes: ByteArray) {
    // Nothing here catches exceptions from uploadPhoto, so they reach the caller.
    ProductsApi.uploadPhoto(container.apiClient, productId, imageBytes)
}
