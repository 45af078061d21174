/*
 * Sends a refund for a deal with an optional source and a text amount, and returns the deal the
 * API call gives back.
 */
package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

internal class RefundPaymentAction(private val container: AppContainer, private val dealId: Int, private val source: Int?, private val amount: String) {
    suspend operator fun invoke(): DealDTO = DealDetailApi.refundPayment(container.apiClient, dealId, source, amount)
}
