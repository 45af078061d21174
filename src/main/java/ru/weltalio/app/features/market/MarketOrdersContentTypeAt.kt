/*
 * Turns a per-order content-type function into a lookup by list index.
 */
package ru.weltalio.app.features.market

class MarketOrdersContentTypeAt(
    val contentType: Function1<OrderDTO, Any?>,
    val items: List<OrderDTO>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
