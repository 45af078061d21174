/*
 * The untyped counterpart, which returns null for any argument.
 */
package ru.weltalio.app.features.market

public object SalesItemsNullKeyAlt : ((Any?) -> Any?) {
    override fun invoke(p1: Any?): Any? = null
}
