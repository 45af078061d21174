/*
 * A click handler that writes the bound product's id into openedProduct, so readers of that state
 * see the newly opened product.
 */
package ru.weltalio.app.features.barcode

import androidx.compose.runtime.MutableState
import ru.weltalio.app.features.products.ProductList

internal class ProductMatchesOpenProduct(
    private val product: ProductList,
    private val openedProduct: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        openedProduct.value = product.id
    }
}
