/*
 * Ignores its argument and returns null for every order passed in.
 */
package ru.weltalio.app.features.crm

internal object LogisticsNullKey : ((Any?) -> Any?) {
  override fun invoke(order: Any?): Any? = null
}
