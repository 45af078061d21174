/*
 * Compose label for a delete button, drawn in the palette's danger colour at 13 sp and called from
 * inside a row's content.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.ThemePalette

internal class DeleteButtonText(
    private val palette: ThemePalette
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Удалить", color = palette.danger, fontSize = 13.sp)
    }
}
