package ru.weltalio.app.features.market

import ru.weltalio.app.AppContainer

/**
 * Deletes the customer; failures are ignored and the dialog closes either way.
 */
internal suspend fun deleteMarketCustomer(
    container: AppContainer,
    customer: MarketCustomerDTO,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Errors are swallowed, so onSaved runs even when the delete failed.
    runCatching { MarketApi.deleteCustomer(container.apiClient, customer.id) }
    onSaved()
    onDismiss()
}
