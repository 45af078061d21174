/*
 * Marks a deal as awaiting payment by giving runDealAction the server call, with the same haptics,
 * callback and state holders it received.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

// Отмечает сделку как ожидающую оплаты.
suspend fun markAwaitingPaymentAction(
    container: AppContainer,
    dealId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>
) {
    runDealAction(haptics, onChanged, isActing, deal, actionError) {
        // Only builds the lambda here; runDealAction decides when it runs.
        DealDetailApi.markAwaitingPayment(container.apiClient, dealId)
    }
}
