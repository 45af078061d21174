package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

// Pays the given amount for the deal from balance. Returns the refreshed deal.
internal suspend fun payFromBalanceCall(container: AppContainer, dealId: Int, amount: String): DealDTO =
    DealDetailApi.payFromBalance(container.apiClient, dealId, amount)
