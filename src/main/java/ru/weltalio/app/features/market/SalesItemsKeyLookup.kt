/*
 * Maps a list index to a key by applying the key function to the order at that index.
 */
package ru.weltalio.app.features.market

public class SalesItemsKeyLookup(
    private val key: (OrderDTO?) -> Any,
    private val items: List<OrderDTO>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
