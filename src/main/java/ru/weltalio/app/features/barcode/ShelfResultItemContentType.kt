/*
 * Turns a row index into a content type by applying contentType to items[index].
 */
package ru.weltalio.app.features.barcode

internal class ShelfResultItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
