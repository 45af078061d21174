/*
 * Adds no logic of its own: it suspends until refreshShelfResults finishes with the same
 * container, code and items state, so it must run inside a coroutine.
 */
package ru.weltalio.app.features.barcode

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.ProductList

internal suspend fun shelfResultRefreshThree(
    container: AppContainer,
    code: String,
    items: MutableState<List<ProductList>>
) {
    refreshShelfResults(container = container, code = code, items = items)
}
