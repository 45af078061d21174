/*
 * Maps a list index to the key of that conversation, using the given function.
 */
package ru.weltalio.app.features.crm

internal class DialogsKeyAt(
  private val key: (Conversation) -> Any,
  private val items: List<Conversation>
) : ((Int) -> Any) {
  override fun invoke(i: Int): Any = key(items[i])
}
