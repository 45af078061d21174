package ru.weltalio.app.features.dashboard

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlin.math.abs

/**
 * Hides the software keyboard and clears focus as soon as a vertical
 * pre-scroll of more than 8 px arrives; consumes nothing.
 */
class KeyboardDismissScrollConnection(
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only vertical motion counts; the 8 px threshold keeps small jitters from dismissing the
        // keyboard mid-typing.
        if (abs(available.y) > 8f) {
            keyboard?.hide()
            focusManager.clearFocus()
        }
        // Returning zero leaves the full scroll to the child, so dismissal never changes
        // scrolling.
        return Offset.Zero
    }
}
