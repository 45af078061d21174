/*
 * Provides two themed composable texts: a serif heading in the ink color and a semibold OK label
 * in the accent color.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Unlike the OK label, it has no RowScope receiver, so it fits a plain composable slot.
 */
internal val errorDialogTitle: @Composable () -> Unit = {
    Text(text = "Не получилось", color = Theme.palette.ink, fontFamily = AppFonts.serif)
}

internal val errorDialogOk: @Composable RowScope.() -> Unit = {
    Text(
        text = "OK",
        color = Theme.palette.accent,
        fontWeight = FontWeight.SemiBold,
    )
}
