/*
 * Maps a list index to a content type by applying the given function to the order at that index.
 */
package ru.weltalio.app.features.market

public class SalesItemsContentTypeLookup(
    private val contentType: (OrderDTO?) -> Any?,
    private val items: List<OrderDTO>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
