package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

// Cancels the deal. Returns the refreshed deal.
internal suspend fun cancelCall(container: AppContainer, dealId: Int): DealDTO =
    DealDetailApi.cancel(container.apiClient, dealId)
