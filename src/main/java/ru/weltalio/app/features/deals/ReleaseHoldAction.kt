/*
 * Asks the deal API to release a deal's hold; whatever that call returns is discarded.
 */
package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

internal class ReleaseHoldAction(private val container: AppContainer, private val dealId: Int) {
    suspend operator fun invoke() {
        DealDetailApi.releaseHold(container.apiClient, dealId)
    }
}
