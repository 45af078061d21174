/*
 * Adapts an (index, item) key function into an index-only lookup.
 */
package ru.weltalio.app.features.market

internal class ListingIndexedKeyAt(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
