/*
 * Forwards a deal's mark-ready value to DealDetailApi via the container's apiClient.
 */
package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

internal suspend fun requestMarkReady(container: AppContainer, dealId: Int, value: String): DealDTO =
    DealDetailApi.markReady(container.apiClient, dealId, value)
