package ru.weltalio.app.features.market

// Default lazy-list content type: every item maps to null.
object MarketAccessLevelNullItem : (Any?) -> Void? {
    /**
     * A null content type puts all items in one reuse pool.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
