package ru.weltalio.app.ui.theme

import androidx.compose.runtime.Composable

/** Удобный доступ к палитре текущей темы: `Theme.palette.accent`. */
object Theme {
    val palette: ThemePalette
        /**
         * Reads a composition local, so it works only during composition.
         */
        @Composable get() = LocalPalette.current
}
