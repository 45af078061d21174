/*
 * Draws one lazy-list row as a product card for the item at the row index, passing no why text.
 * Its click writes that product's id into the shared openedProduct state.
 */
package ru.weltalio.app.features.barcode

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.weltalio.app.features.products.ProductCard
import ru.weltalio.app.features.products.ProductList

internal class ShelfResultItem(
    private val items: List<ProductList>,
    private val openedProduct: MutableState<Int?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is within items.
        val product = items[index]
        ProductCard(
            product = product,
            onClick = remember(product) { ShelfResultItemOpen(product, openedProduct) }
        )
    }
}
