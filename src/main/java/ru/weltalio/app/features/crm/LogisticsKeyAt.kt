/*
 * Maps a list index to the key of that logistics order, using the given function.
 */
package ru.weltalio.app.features.crm

internal class LogisticsKeyAt(
  private val key: (LogisticsOrder) -> Any,
  private val items: List<LogisticsOrder>
) : ((Int) -> Any) {
  override fun invoke(i: Int): Any = key(items[i])
}
