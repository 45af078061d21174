/*
 * Asks DealDetailApi to revert the deal's state and returns the resulting DealDTO.
 */
package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

internal suspend fun revertDealState(container: AppContainer, dealId: Int): DealDTO = DealDetailApi.revertState(container.apiClient, dealId)
