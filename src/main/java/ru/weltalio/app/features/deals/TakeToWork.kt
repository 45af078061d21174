/*
 * Asks DealDetailApi to take the deal into work and returns the resulting DealDTO.
 */
package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

internal suspend fun takeToWork(container: AppContainer, dealId: Int): DealDTO = DealDetailApi.takeToWork(container.apiClient, dealId)
