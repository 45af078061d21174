/*
 * Compose helpers that trim a string, put it on the clipboard, play long-press haptic feedback and
 * show a short toast naming what was copied. The modifier ties this to a long press and keeps an
 * optional tap action. The composable hands back the same routine as a remembered lambda for
 * buttons. Both read the clipboard, haptics and context from composition locals.
 */
package ru.weltalio.app.ui.components

import android.widget.Toast
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString

/**
 * Делает область копируемой: обычное нажатие оставляет существующее поведение,
 * а длинное нажатие копирует видимое значение.
 */
fun Modifier.copyable(
    value: String,
    what: String = "",
    onClick: (() -> Unit)? = null
): Modifier = composed {
    val clipboard = LocalClipboardManager.current
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    val raw = value.trim()

    // With a blank value and no tap handler, the modifier is returned unchanged, so the area gets
    // no click handling at all.
    if (raw.isEmpty() && onClick == null) {
        this
    } else {
        // Без значения длинное нажатие ничего не копирует
        val copy: (() -> Unit)? = if (raw.isEmpty()) null else remember(clipboard, raw, haptic, context, what) {
            {
                clipboard.setText(AnnotatedString(raw))
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                Toast.makeText(context, copiedMessage(what), Toast.LENGTH_SHORT).show()
            }
        }
        // If onClick is null, a tap is still consumed but does nothing. For example, value " 42 "
        // with no onClick copies "42" on a long press and ignores taps.
        val clickAction: () -> Unit = remember(onClick) { { onClick?.invoke() } }

        combinedClickable(
            onLongClick = copy,
            onClick = clickAction
        )
    }
}

/**
 * A blank what, such as " ", gives the bare message with no suffix.
 */
private fun copiedMessage(what: String): String =
    if (what.isBlank()) "Скопировано" else "Скопировано: $what"

/**
 * Возвращает действие копирования для кнопки или другого поведения.
 */
@Composable
fun rememberCopyAction(): (String, String) -> Unit {
    val clipboard = LocalClipboardManager.current
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current

    // The lambda is rebuilt only when one of the locals changes. Values that are empty after
    // trimming are ignored silently.
    return remember(clipboard, haptic, context) {
        { value: String, what: String ->
            val raw = value.trim()
            if (raw.isNotEmpty()) {
                clipboard.setText(AnnotatedString(raw))
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                Toast.makeText(context, copiedMessage(what), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
