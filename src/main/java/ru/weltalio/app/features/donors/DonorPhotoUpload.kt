/*
 * Sends already compressed bytes as a donor photo, then reloads the donor detail screen state.
 */
package ru.weltalio.app.features.donors

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.ProductList

private suspend fun uploadDonorPhoto(bytes: ByteArray, container: AppContainer, donorId: Int, donor: MutableState<DonorDetail?>,
    partsPreview: MutableState<List<ProductList>>,
    errorMessage: MutableState<String?>) {
    // Any upload exception propagates to the caller, and the reload is skipped.
    DonorsApi.uploadPhoto(container.apiClient, donorId, bytes)
    donorDetailScreenReload(container, donorId, donor, partsPreview, errorMessage)
}
