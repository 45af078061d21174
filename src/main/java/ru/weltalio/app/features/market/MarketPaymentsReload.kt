/*
 * A suspending wrapper that reloads payments by handing its captured states straight to
 * loadPayments, with no steps of its own.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal class MarketPaymentsReload(
    private val container: AppContainer,
    private val paymentsState: MutableState<List<KitPaymentDTO>>,
    private val errorState: MutableState<String?>,
    private val pendingState: MutableState<PendingPaymentsDTO>,
    private val loadingState: MutableState<Boolean>,
) {
    suspend fun run() {
        loadPayments(container, paymentsState, errorState, pendingState, loadingState)
    }
}
