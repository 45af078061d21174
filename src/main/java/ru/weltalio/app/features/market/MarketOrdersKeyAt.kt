/*
 * Maps a list index to the key computed for that order.
 */
package ru.weltalio.app.features.market

class MarketOrdersKeyAt(
    val key: Function1<OrderDTO, Any>,
    val items: List<OrderDTO>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
