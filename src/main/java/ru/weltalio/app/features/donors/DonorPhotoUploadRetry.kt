/*
 * Uploads caller-supplied image bytes as a donor photo and, once that succeeds, reloads the donor
 * detail and parts preview state.
 */
package ru.weltalio.app.features.donors

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.ProductList

suspend fun uploadDonorPhotoRetry(bytes: ByteArray, container: AppContainer, donorId: Int, donor: MutableState<DonorDetail?>,
    partsPreview: MutableState<List<ProductList>>,
    errorMessage: MutableState<String?>) {
    // Nothing is caught here, so a failed upload throws to the caller.
    DonorsApi.uploadPhoto(container.apiClient, donorId, bytes)
    donorDetailScreenReload(container, donorId, donor, partsPreview, errorMessage)
}
