/*
 * Adds the picked products to a deal as new lines by sending only their ids, and returns the deal
 * the API call gives back.
 */
package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.ProductList

internal class AddLinesAction(private val container: AppContainer, private val dealId: Int, private val picked: List<ProductList>) {
    suspend operator fun invoke(): DealDTO = DealDetailApi.addLines(container.apiClient, dealId, picked.map { it.id })
}
