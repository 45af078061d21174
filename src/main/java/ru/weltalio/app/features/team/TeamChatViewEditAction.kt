/*
 * Returns a click handler that marks a message for editing and copies its text into the editor.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState

inline fun teamChatViewEditAction(
    editTarget: MutableState<TeamMessage?>,
    editText: MutableState<String>,
    message: TeamMessage
): () -> Unit = {
    editTarget.value = message
    editText.value = message.text
}
