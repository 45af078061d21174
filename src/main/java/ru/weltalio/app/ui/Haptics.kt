/*
 * Maps interface events to Android haptic feedback constants and plays them on one View;
 * rememberHaptics gives composables one instance per hosting view.
 */
package ru.weltalio.app.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/** Тактильные отклики интерфейса: у каждого события свой рисунок. */
class Haptics(private val view: View) {
    fun tap() = feedback(HapticFeedbackConstants.VIRTUAL_KEY)

    /**
     * CONFIRM and REJECT exist only from API 30, so older devices get CONTEXT_CLICK and LONG_PRESS
     * instead.
     */
    fun success() = feedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.CONTEXT_CLICK,
    )

    fun error() = feedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS,
    )

    fun send() = feedback(HapticFeedbackConstants.KEYBOARD_TAP)

    fun nodeAppear() = feedback(HapticFeedbackConstants.CLOCK_TICK)

    private fun feedback(constant: Int) {
        view.performHapticFeedback(constant)
    }
}

@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    // Keyed on the view, so a new host view yields a new instance.
    return remember(view) { Haptics(view) }
}
