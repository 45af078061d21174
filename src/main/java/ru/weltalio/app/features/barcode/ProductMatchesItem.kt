/*
 * Draws one lazy-list row: the product at the row index becomes a card whose why text comes from
 * that product and number, and whose click writes the product id into the shared openedProduct
 * state.
 */
package ru.weltalio.app.features.barcode

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.weltalio.app.features.products.LookupWhy
import ru.weltalio.app.features.products.ProductCard
import ru.weltalio.app.features.products.ProductList

internal class ProductMatchesItem(
    private val items: List<ProductList>,
    private val number: String,
    private val openedProduct: MutableState<Int?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index is within items.
        val product = items[index]
        ProductCard(
            product = product,
            why = LookupWhy.reason(product, number),
            onClick = remember(product) { ProductMatchesOpenProduct(product, openedProduct) }
        )
    }
}
