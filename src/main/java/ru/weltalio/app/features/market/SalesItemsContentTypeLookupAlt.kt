/*
 * Does the same index-to-content-type mapping, but the wrapped function accepts any value, not
 * just an order.
 */
package ru.weltalio.app.features.market

public class SalesItemsContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<OrderDTO>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
