package ru.weltalio.app.features.writeoffs

/** Maps a list index to the key of the item at that index. */
class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = keyAt(p1)

    fun keyAt(i: Int): Any? {
        // An index outside items throws; key receives the item, never the index.
        return key(items[i])
    }
}
