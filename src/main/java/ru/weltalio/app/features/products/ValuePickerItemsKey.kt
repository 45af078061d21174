/*
 * Turns a list index into a key by passing the element at that index to the held function.
 */
package ru.weltalio.app.features.products

private class ValuePickerItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
