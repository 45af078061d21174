/*
 * Maps a list index to a key by fetching that product and applying key; out-of-range indices
 * throw.
 */
package ru.weltalio.app.features.writeoffs

import ru.weltalio.app.features.products.ProductList

class ItemKeyLambda(
    private val key: (ProductList) -> Any,
    private val items: List<ProductList>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
