/*
 * Maps a list index to the content type of that logistics order, using the given function.
 */
package ru.weltalio.app.features.crm

internal class LogisticsContentTypeAt(
  private val contentType: (LogisticsOrder) -> Any?,
  private val items: List<LogisticsOrder>
) : ((Int) -> Any?) {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
