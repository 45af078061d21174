/*
 * Renders one tappable card in a lazy list for the supply option at a given index, showing its
 * name and, when present, its supplier name in a softer ink. Tapping the card passes that option
 * to onPick. The class is itself a composable LazyItemScope.(Int) function value, so it can be
 * passed wherever such item content is expected; the scope argument is not used.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

class SupplyPickerItem(
    private val items: List<SupplyOption>,
    private val onPick: (SupplyOption) -> Unit,
    private val palette: ThemePalette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items: with three options only 0 to 2 work, and any other
        // value throws IndexOutOfBoundsException.
        val item = items[i]
        // Because clickable comes before padding, taps land anywhere on the card, including its 12
        // dp inner margin.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .glassCard()
                .clickable { onPick(item) }
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = item.name,
                color = palette.ink,
                fontSize = 14.sp,
            )
            // The supplier line is shown only when a non-empty supplier name is present
            item.supplierName
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    Text(
                        text = it,
                        color = palette.inkSoft,
                        fontSize = 12.sp,
                    )
                }
        }
    }
}
