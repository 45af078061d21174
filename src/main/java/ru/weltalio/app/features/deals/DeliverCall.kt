package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

// Marks the deal as delivered. Returns the refreshed deal.
internal suspend fun deliverCall(container: AppContainer, dealId: Int): DealDTO =
    DealDetailApi.deliver(container.apiClient, dealId)
