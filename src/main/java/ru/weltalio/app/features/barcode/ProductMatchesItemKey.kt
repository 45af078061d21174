/*
 * Turns a row index into a key by applying key to items[index].
 */
package ru.weltalio.app.features.barcode

internal class ProductMatchesItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
