/*
 * Key function that returns null for every item it is given.
 */
package ru.weltalio.app.features.market

private class ListingItemsDefaultKey : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
