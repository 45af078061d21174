/*
 * Turns a per-message key function into an index lookup; an index outside the list throws.
 */
package ru.weltalio.app.features.team

class TeamChatKeyIndex(
    private val key: Function1<TeamMessage, Any>,
    private val items: List<TeamMessage>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return this.key.invoke(this.items[index])
    }
}
