/*
 * Closes the attach menu when disabled; an enabled call changes nothing.
 */
package ru.weltalio.app.features.team

import androidx.compose.runtime.MutableState

fun teamChatViewAttachMenu(
    enabled: Boolean,
    attachMenuOpen: MutableState<Boolean>
) {
    if (!enabled) attachMenuOpen.value = false
}
