package ru.weltalio.app.features.market

// Maps a lazy-list index to the content type of the item at that index.
class MarketAccessLevelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * i must be within items' bounds, or get throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? {
        return this.contentType(this.items.get(i))
    }
}
