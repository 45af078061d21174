/*
 * Deletes one payment by its id and then reloads the payments. A thrown delete is caught and shown
 * as a humanized error, and the reload still runs either way.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal class MarketPaymentDeleteAction(
    private val container: AppContainer,
    private val pay: KitPaymentDTO,
    private val errorState: MutableState<String?>,
    private val paymentsState: MutableState<List<KitPaymentDTO>>,
    private val pendingState: MutableState<PendingPaymentsDTO>,
    private val loadingState: MutableState<Boolean>,
) {
    suspend fun run() {
        val deleteError = runCatching { MarketParityApi.deletePayment(container.apiClient, pay.id) }.exceptionOrNull()
        if (deleteError != null) setPaymentsError(errorState, deleteError.humanized())
        loadPayments(container, paymentsState, errorState, pendingState, loadingState)
    }
}
