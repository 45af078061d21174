/*
 * Pointer input handler with an empty body, so it returns immediately and handles no events.
 */
package ru.weltalio.app.ui.components

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object PushPopPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = Unit
}
