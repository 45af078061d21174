/*
 * Suspend wrapper that clears focus through the passed FocusManager.
 */
package ru.weltalio.app.ui

import androidx.compose.ui.focus.FocusManager

internal suspend fun clearFocusEffect(focusManager: FocusManager) {
    focusManager.clearFocus()
}
