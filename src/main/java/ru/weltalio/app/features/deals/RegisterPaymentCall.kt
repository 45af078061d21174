package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

// Registers a payment for the deal. Returns the refreshed deal.
internal suspend fun registerPaymentCall(
    container: AppContainer,
    dealId: Int,
    source: Int,
    amount: String,
    comment: String,
): DealDTO = DealDetailApi.registerPayment(container.apiClient, dealId, source, amount, comment)
