/*
 * Draws one picker row for the item at a given index. The row shows the item's name as full-width
 * clickable text, followed by a divider. Tapping the row passes that item to onPick.
 */
package ru.weltalio.app.features.donors

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.features.products.CatalogRef
import ru.weltalio.app.ui.theme.ThemePalette

internal class DonorCatalogPickerItem(
    private val items: List<CatalogRef>,
    private val palette: ThemePalette,
    private val onPick: (CatalogRef) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid position in items, or this access throws.
        val ref = items[index]
        // The click lambda is remembered keyed on onPick and ref, so it is rebuilt only when
        // either changes.
        Text(
            text = ref.name,
            color = palette.ink,
            fontSize = 14.sp,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(onPick, ref) { { onPick(ref) } })
                    .padding(vertical = 8.dp),
        )
        HorizontalDivider(color = palette.border)
    }
}
