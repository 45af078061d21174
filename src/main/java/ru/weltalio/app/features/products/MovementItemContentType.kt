/*
 * Adapts a per-row content-type function into an index lookup over the movement list.
 */
package ru.weltalio.app.features.products

private class MovementItemContentType(
    private val contentType: (ProductMovementRow) -> Any?,
    private val items: List<ProductMovementRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
