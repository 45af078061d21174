/*
 * Turns a per-item content-type function into a per-index one, so index 2 yields
 * contentType(items[2]).
 */
package ru.weltalio.app.features.market

private class ListingItemsContentTypeAdapter(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
