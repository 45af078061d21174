/*
 * Adapts a per-row key function into an index lookup; the index must be within items.
 */
package ru.weltalio.app.features.products

private class MovementItemKey(
    private val key: (ProductMovementRow) -> Any,
    private val items: List<ProductMovementRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
