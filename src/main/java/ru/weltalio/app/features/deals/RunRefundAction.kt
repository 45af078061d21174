/*
 * Refunds a deal payment by handing RefundPaymentAction's invoke to runDealAction with haptics,
 * the change callback and the shared acting, deal and error state holders.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

internal class RunRefundAction(private val container: AppContainer, private val dealId: Int, private val source: Int?, private val amount: String, private val haptics: Haptics, private val onChanged: () -> Unit, private val isActing: MutableState<Boolean>, private val deal: MutableState<DealDTO?>, private val actionError: MutableState<String?>) {
    /**
     * Source stays nullable here and is passed through unchanged.
     */
    suspend operator fun invoke() = runDealAction(haptics, onChanged, isActing, deal, actionError, RefundPaymentAction(container, dealId, source, amount)::invoke)
}
