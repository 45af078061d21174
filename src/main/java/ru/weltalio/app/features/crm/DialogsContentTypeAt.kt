/*
 * Maps a list index to the content type of that conversation, using the given function; an index
 * outside the list throws.
 */
package ru.weltalio.app.features.crm

internal class DialogsContentTypeAt(
  private val contentType: (Conversation) -> Any?,
  private val items: List<Conversation>
) : ((Int) -> Any?) {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
