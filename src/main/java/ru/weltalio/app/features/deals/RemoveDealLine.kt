/*
 * Asks DealDetailApi to remove one line from a deal and returns the DealDTO it sends back.
 */
package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

internal suspend fun removeDealLine(container: AppContainer, dealId: Int, lineId: Int): DealDTO = DealDetailApi.removeLine(container.apiClient, dealId, lineId)
