/*
 * Renders one string option of a picker list as a full-width clickable line, with a divider below.
 * The option equal to current is drawn in the brick colour at semibold weight, and the others in
 * ink at normal weight. A tap passes the option string to the held callback.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.ThemePalette

private class ValuePickerItemRow(
    private val items: List<String>,
    private val current: String,
    private val palette: ThemePalette,
    private val onPick: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val opt = items[index]
        // This is plain string equality, so every duplicate of the current value is highlighted.
        val selected = opt == current
        Text(
            text = opt,
            color = if (selected) palette.brick else palette.ink,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(opt) }
                .padding(vertical = 8.dp),
        )
        HorizontalDivider(color = palette.border)
    }
}
