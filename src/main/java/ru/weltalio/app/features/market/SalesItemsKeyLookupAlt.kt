/*
 * Does the same index-to-key mapping, with an untyped key function and a nullable result type.
 */
package ru.weltalio.app.features.market

public class SalesItemsKeyLookupAlt(
    private val key: (Any?) -> Any,
    private val items: List<OrderDTO>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
