/*
 * A key function that returns null for every item.
 */
package ru.weltalio.app.features.market

internal object MarketPaymentsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
