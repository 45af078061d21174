/*
 * Turns a per-item content-type function into an index-based one for the order chat by applying it
 * to items[index].
 */
package ru.weltalio.app.features.market

internal class MarketOrderItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
