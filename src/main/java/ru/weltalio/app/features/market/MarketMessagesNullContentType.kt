/*
 * Content-type function for the message list that returns null for any item.
 */
package ru.weltalio.app.features.market

internal object MarketMessagesNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
