/*
 * Key function that returns null for any argument.
 */
package ru.weltalio.app.features.inventory

object InventoryNullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p: Any?): Nothing? { return null }
}
