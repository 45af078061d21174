/*
 * Adapts a per-entry key function into an index lookup; the index must be within items.
 */
package ru.weltalio.app.features.products

private class HistoryItemKey(
    private val key: (ProductHistoryEntry) -> Any,
    private val items: List<ProductHistoryEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
