package ru.weltalio.app.features.market

// Maps a lazy-list index to the key of the item at that index.
class MarketAccessLevelItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * i must be within items' bounds, or get throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? {
        return this.key(this.items.get(i))
    }
}
