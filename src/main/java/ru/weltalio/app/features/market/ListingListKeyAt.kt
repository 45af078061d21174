/*
 * Maps an index to the key of the item at that position.
 */
package ru.weltalio.app.features.market

internal class ListingListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
