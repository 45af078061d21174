/*
 * Adapts a per-entry content-type function into an index lookup over the history list.
 */
package ru.weltalio.app.features.products

private class HistoryItemContentType(
    private val contentType: (ProductHistoryEntry) -> Any?,
    private val items: List<ProductHistoryEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
