package ru.weltalio.app.features.team

/** Тип контента Lazy-элемента по индексу в render-списке. */
private class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws; the type comes from the item at that index.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
