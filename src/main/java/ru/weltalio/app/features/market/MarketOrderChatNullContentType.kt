/*
 * Content-type function for the order chat that returns null for any item.
 */
package ru.weltalio.app.features.market

internal object MarketOrderChatNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
