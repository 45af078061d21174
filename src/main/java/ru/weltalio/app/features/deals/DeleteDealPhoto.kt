/*
 * Deletes a photo via the API, swapping in the server's returned list on success and dropping any
 * failure without a message.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun deleteDealPhoto(
  container: AppContainer,
  dealId: Int,
  photo: DealPhoto,
  photos: MutableState<List<DealPhoto>>,
  deleteCandidate: MutableState<DealPhoto?>,
) {
    runCatching { DealPhotosApi.delete(container.apiClient, dealId, photo.name) }
        .onSuccess { updated -> photos.value = updated }
    // Cleared on success and failure alike.
    deleteCandidate.value = null
}
