/*
 * Returns what key computes for the item at the given index.
 */
package ru.weltalio.app.features.documents

class TransfersItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
