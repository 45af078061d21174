/*
 * Adapts a key function taking index and item to an index-only lookup.
 */
package ru.weltalio.app.features.products

class ItemsIndexedKey(
    private val key: (Int, ProductList) -> Any,
    private val items: List<ProductList>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
