/*
 * Ignores its argument and returns null for every conversation passed in.
 */
package ru.weltalio.app.features.crm

internal object DialogsNullKey : ((Any?) -> Any?) {
  override fun invoke(conversation: Any?): Any? = null
}
