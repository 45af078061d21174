package ru.weltalio.app.features.team

/** Ключ Lazy-элемента по индексу в render-списке. */
private class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws; the key comes from the item, not its position.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
