package ru.weltalio.app.features.printing

import androidx.compose.runtime.Composable

// Cached empty composable content used by the printer picker.
internal object ComposableSingletonsPrinterPicker {
    /**
     * One shared empty lambda, so callers reuse this instance instead of allocating their own.
     */
    val emptyContent: @Composable () -> Unit = {}
}
