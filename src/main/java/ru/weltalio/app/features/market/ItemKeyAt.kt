/*
 * Maps an index to the key function's result for that list element.
 */
package ru.weltalio.app.features.market

/**
 * Ключ элемента по индексу: key(items[index]).
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
