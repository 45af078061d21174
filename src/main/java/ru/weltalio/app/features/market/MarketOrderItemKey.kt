/*
 * Index-based key for the order chat, where the key function must return a non-null value.
 */
package ru.weltalio.app.features.market

internal class MarketOrderItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
