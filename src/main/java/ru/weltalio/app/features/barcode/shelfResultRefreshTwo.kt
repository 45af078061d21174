/*
 * Forwards container, code and items as-is to refreshShelfResults and suspends until it returns,
 * so any update to items comes from that call.
 */
package ru.weltalio.app.features.barcode

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.ProductList

internal suspend fun shelfResultRefreshTwo(
    container: AppContainer,
    code: String,
    items: MutableState<List<ProductList>>
) {
    refreshShelfResults(container = container, code = code, items = items)
}
