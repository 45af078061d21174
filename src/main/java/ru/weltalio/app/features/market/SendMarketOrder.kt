/*
 * Creates an order for the current listing with the trimmed comment. The order sheet closes
 * whether the request succeeds or throws. Success sets a notice with the order number, and failure
 * stores the humanized error. sendingState is cleared in finally, so it resets in every case.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal suspend fun sendMarketOrder(container: AppContainer, listingState: MutableState<ShowcaseListingDTO>, commentState: MutableState<String>, orderNoticeState: MutableState<String>, showOrderSheetState: MutableState<Boolean>, errorMessageState: MutableState<String>, sendingState: MutableState<Boolean>) {
    try {
        val order = MarketApi.createOrder(container.apiClient, listingState.value.id, commentState.value.trim())
        orderNoticeState.value = "Заявка ${order.number} отправлена продавцу. Статус — в разделе «Сделки»."
        showOrderSheetState.value = false
    } catch (e: Exception) {
        errorMessageState.value = e.humanized()
        showOrderSheetState.value = false
    } finally {
        sendingState.value = false
    }
}
