/*
 * Turns a list index into the key the wrapped function gives for that item.
 */
package ru.weltalio.app.features.receipts

private class SupplyOptionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
