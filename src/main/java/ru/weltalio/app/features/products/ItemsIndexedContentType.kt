/*
 * Returns null as the content type for every index, after reading items[index].
 */
package ru.weltalio.app.features.products

class ItemsIndexedContentType(
    private val items: List<ProductList>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
