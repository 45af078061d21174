/*
 * Maps an index to contentType of items at that index.
 */
package ru.weltalio.app.features.market

internal class MarketPaymentsItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
