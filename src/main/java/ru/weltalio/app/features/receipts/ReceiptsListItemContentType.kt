/*
 * Adapts an item-based content-type function to list positions by looking up items[index] first.
 */
package ru.weltalio.app.features.receipts

class ReceiptsListItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
