/*
 * Turns a per-message content-type function into an index lookup over the given message list.
 */
package ru.weltalio.app.features.team

class TeamChatContentTypeIndex(
    private val contentType: Function1<TeamMessage, String?>,
    private val items: List<TeamMessage>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items[index])
    }
}
