/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package ru.weltalio.app.features.documents

class TransfersItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
