/*
 * A function object that returns null for any item, whatever its value.
 */
package ru.weltalio.app.features.receipts

private object SupplyOptionNullDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
