/*
 * Returns null as the content type, whatever item it receives.
 */
package ru.weltalio.app.features.market

internal object SellerItemsNullType : (Any?) -> Nothing? {
    override fun invoke(obj: Any?): Nothing? = null
}
