/*
 * Adapts a payment delete into a plain () -> Unit click handler, capturing the scope, the payment
 * and the states that MarketPaymentDeleteAction needs.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer

internal class MarketPaymentDeleteClick(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val pay: KitPaymentDTO,
    private val errorState: MutableState<String?>,
    private val paymentsState: MutableState<List<KitPaymentDTO>>,
    private val pendingState: MutableState<PendingPaymentsDTO>,
    private val loadingState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Returns at once; each call launches a separate delete, and nothing here prevents overlapping
     * ones.
     */
    override fun invoke() {
        scope.launch { MarketPaymentDeleteAction(container, pay, errorState, paymentsState, pendingState, loadingState).run() }
    }
}
