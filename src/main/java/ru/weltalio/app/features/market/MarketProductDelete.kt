/*
 * Deletes the product through the market API, then runs the save and dismiss callbacks in that
 * order, whether or not the deletion succeeded.
 */
package ru.weltalio.app.features.market

import ru.weltalio.app.AppContainer

internal suspend fun deleteMarketProduct(
    container: AppContainer,
    product: MyProductDTO,
    onSaved: () -> Unit,
    onDismiss: () -> Unit
) {
    // Failures are ignored; the dialog closes either way.
    runCatching {
        MarketApi.deleteProduct(
            container.apiClient,
            product.id
        )
    }

    onSaved()
    onDismiss()
}
