/*
 * Turns a list index into the key of the message at that index.
 */
package ru.weltalio.app.features.crm

internal class ConversationThreadItemKey(
    private val key: (CrmMessage) -> Any,
    private val items: List<CrmMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
