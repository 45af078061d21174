/*
 * Compose label for the button that shows a file as a table, drawn in the palette's brick colour
 * at 13 sp from inside a row's content.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.ThemePalette

internal class OpenTableButtonText(
    private val palette: ThemePalette
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Открыть таблицей", color = palette.brick, fontSize = 13.sp)
    }
}
