/*
 * Turns a list index into the content type the wrapped function gives for that item.
 */
package ru.weltalio.app.features.receipts

private class SupplyOptionContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
