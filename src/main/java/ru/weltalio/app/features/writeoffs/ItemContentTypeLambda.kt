/*
 * Maps a list index to a content type by fetching that product and applying contentType;
 * out-of-range indices throw.
 */
package ru.weltalio.app.features.writeoffs

import ru.weltalio.app.features.products.ProductList

class ItemContentTypeLambda(
    private val contentType: (ProductList) -> Any?,
    private val items: List<ProductList>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
