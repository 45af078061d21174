/*
 * Adapts an item-based key function to list positions via items[index].
 */
package ru.weltalio.app.features.receipts

class ReceiptsListItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
