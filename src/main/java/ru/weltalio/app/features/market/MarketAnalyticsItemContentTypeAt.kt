package ru.weltalio.app.features.market

/**
 * Maps a list index to the content type of the item at that position.
 */
private class MarketAnalyticsItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : ((Int) -> Any?) {
    /**
     * index must be within items; otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
