/*
 * Marks a deal as ready by giving runDealAction the server call, with the same haptics, callback
 * and state holders it received.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

// Отмечает сделку как готовую.
suspend fun markReadyAction(
    container: AppContainer,
    dealId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>
) {
    runDealAction(haptics, onChanged, isActing, deal, actionError) {
        // Unlike markAwaitingPayment, markReady takes a third argument, which is passed as null
        // here.
        DealDetailApi.markReady(container.apiClient, dealId, null)
    }
}
