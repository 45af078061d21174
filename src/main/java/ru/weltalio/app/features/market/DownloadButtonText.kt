/*
 * Compose label for a download button, drawn in the palette's brick colour at 13 sp and called
 * from inside a row's content.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.ThemePalette

internal class DownloadButtonText(
    private val palette: ThemePalette
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Скачать", color = palette.brick, fontSize = 13.sp)
    }
}
