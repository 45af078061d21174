package ru.weltalio.app.features.market

/** contentType элемента витрины по его индексу в списке. */
private class ShowcaseItemsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<ShowcaseProductDTO>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or items[i] throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
