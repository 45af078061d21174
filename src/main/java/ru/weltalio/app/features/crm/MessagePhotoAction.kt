/*
 * Zero-argument callable that, when invoked, writes this message's id into a shared mutable state.
 */
package ru.weltalio.app.features.crm

import androidx.compose.runtime.MutableState

internal class MessagePhotoAction(
    private val message: CrmMessage,
    private val photoFromMessage: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any id stored earlier; nothing here resets it to null.
        photoFromMessage.value = message.id
    }
}
