package ru.weltalio.app.features.deals

import androidx.compose.runtime.Composable

/**
 * Holds one empty content lambda, created once and shared by every caller.
 */
internal object ComposableSingletonsDealDetailScreenKt {
    /** Пустой слот содержимого экрана сделки. */
    val emptyContent: @Composable () -> Unit = {
    }
}
