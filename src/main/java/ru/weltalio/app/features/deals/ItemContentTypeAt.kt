/*
 * Adapts a per-customer content-type function to index-based lookup over a fixed list.
 */
package ru.weltalio.app.features.deals

private class ItemContentTypeAt(
    private val contentType: (CustomerOption) -> Any?,
    private val items: List<CustomerOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
