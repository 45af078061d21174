/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package ru.weltalio.app.features.receipts

private class ItemContentTypeLookup(
  private val contentType: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = contentType(items[index])
}
