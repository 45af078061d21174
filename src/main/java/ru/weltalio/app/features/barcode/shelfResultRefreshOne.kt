/*
 * A suspending pass-through that hands container, code and items unchanged to refreshShelfResults,
 * so whatever that call writes into items is the result.
 */
package ru.weltalio.app.features.barcode

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.ProductList

internal suspend fun shelfResultRefreshOne(
    container: AppContainer,
    code: String,
    items: MutableState<List<ProductList>>
) {
    refreshShelfResults(container = container, code = code, items = items)
}
