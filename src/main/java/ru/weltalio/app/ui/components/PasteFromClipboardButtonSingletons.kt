/*
 * Holds fixed Russian text composables for a clipboard send prompt: send, cancel and a question,
 * each created once.
 */
package ru.weltalio.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PasteFromClipboardButtonSingletons {
    val sendText: @Composable RowScope.() -> Unit = {
        Text("Отправить")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * Unlike the two labels, it has no RowScope receiver, so it fits a plain composable slot.
     */
    val sendFromClipboardQuestion: @Composable () -> Unit = {
        Text("Отправить из буфера?")
    }
}
