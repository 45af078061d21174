/*
 * Binds one conversation to an open callback, passing only its id when invoked.
 */
package ru.weltalio.app.features.crm

private class OpenDialogAction(
    private val onOpen: (Int) -> Unit,
    private val conv: Conversation,
) : () -> Unit {
    override fun invoke() = openConversation()

    private fun openConversation() {
        onOpen(conv.id)
    }
}
