package ru.weltalio.app.features.writeoffs

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentTypeAt(p1)

    fun contentTypeAt(i: Int): Any? {
        // An index outside items throws; contentType receives the item, never the index.
        return contentType(items[i])
    }
}
