/*
 * Maps a list index to the content type of the message at that index.
 */
package ru.weltalio.app.features.crm

internal class ConversationThreadContentType(
    private val contentType: (CrmMessage) -> Any?,
    private val items: List<CrmMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
