/*
 * A function that ignores its order argument and always returns null.
 */
package ru.weltalio.app.features.market

public object SalesItemsNullKey : Function1<OrderDTO?, Nothing?> {
    override fun invoke(p: OrderDTO?): Nothing? = null
}
