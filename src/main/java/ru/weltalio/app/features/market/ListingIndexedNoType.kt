/*
 * Returns null as the content type, though out-of-range indices still throw.
 */
package ru.weltalio.app.features.market

internal class ListingIndexedNoType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
