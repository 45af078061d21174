/*
 * Content-type function that returns null for any item passed in.
 */
package ru.weltalio.app.features.market

internal object ListingItemsNullType : (Any?) -> Nothing? {
    override fun invoke(obj: Any?): Nothing? = null
}
