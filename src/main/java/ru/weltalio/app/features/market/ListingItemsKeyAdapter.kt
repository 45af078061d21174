/*
 * Turns a per-item key function into a per-index lookup, so index i yields key(items[i]).
 */
package ru.weltalio.app.features.market

private class ListingItemsKeyAdapter(
    private val key: ((Any?) -> Any?),
    private val items: List<Any?>
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
