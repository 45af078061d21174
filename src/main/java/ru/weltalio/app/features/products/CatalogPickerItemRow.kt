/*
 * Renders one catalog entry of a picker list as a full-width clickable line showing its name, with
 * a divider below. The entry is looked up by index in the held list, so the index must lie within
 * items, and a tap passes that entry to the held callback.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.ThemePalette

private class CatalogPickerItemRow(
    private val items: List<CatalogRef>,
    private val palette: ThemePalette,
    private val onPick: (CatalogRef) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val ref = items[index]
        Text(
            text = ref.name,
            color = palette.ink,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(ref) }
                .padding(vertical = 8.dp),
        )
        HorizontalDivider(color = palette.border)
    }
}
