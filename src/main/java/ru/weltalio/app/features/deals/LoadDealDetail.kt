/*
 * Fetches one deal by id into deal, or stores a readable error text on failure; however the
 * request ends, both loading flags are reset to false.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

// Сделка.
// Загружает детальную карточку сделки.
suspend fun loadDealDetail(
    container: AppContainer,
    dealId: Int,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    deal: MutableState<DealDTO?>,
    isRefreshing: MutableState<Boolean>
) {
    // Clears an earlier error first, so an old message is not shown next to a new result.
    errorMessage.value = null
    try {
        deal.value = DealDetailApi.detail(container.apiClient, dealId)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not shown as an error; the finally block still runs.
        throw e
    } catch (e: Exception) {
        // The previous deal value is kept when the request fails.
        errorMessage.value = e.humanized()
    } finally {
        isLoading.value = false
        isRefreshing.value = false
    }
}
