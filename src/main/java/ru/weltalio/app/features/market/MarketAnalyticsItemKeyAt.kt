package ru.weltalio.app.features.market

/**
 * Maps a list index to the key of the item at that position.
 */
private class MarketAnalyticsItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : ((Int) -> Any?) {
    /**
     * index must be within items; otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
