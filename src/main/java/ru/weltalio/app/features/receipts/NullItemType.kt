/*
 * Ignores its argument and always returns null, whatever it receives.
 */
package ru.weltalio.app.features.receipts

private object NullItemType : Function1<Any?, Any?> {
  override fun invoke(it: Any?): Any? = null
}
