/*
 * Maps an index to key of items at that index.
 */
package ru.weltalio.app.features.market

internal class MarketPaymentsItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
