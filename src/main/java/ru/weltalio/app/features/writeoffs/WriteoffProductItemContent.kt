/*
 * Draws one row of the write-off product picker: a circular check icon beside the product's card.
 * The row takes its product from items by index and works out the checked state by matching ids
 * against the shared selected state, so a change to selected.value recomposes the rows that read
 * it. The icon's click and ProductCard's trailing lambda both pass the same captured flag and
 * product to toggleProductSelection.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.weltalio.app.features.products.ProductCard
import ru.weltalio.app.features.products.ProductList
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Each index passed to invoke must be valid for items, or the lookup throws.
 */
class WriteoffProductItemContent(
    private val items: List<ProductList>,
    private val selected: MutableState<List<ProductList>>,
    private val palette: ThemePalette,
    private val haptics: Haptics,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Membership is by id, not equality: if selected holds any product with id 7, every row
        // whose product has id 7 shows as checked.
        val on = selected.value.any { it.id == p.id }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Modifier order matters: clip comes before clickable so the ripple stays inside the
            // circle, and padding comes after it so the tap target is 26dp (22dp plus 2dp on each
            // side).
            Icon(
                if (on) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                contentDescription = null,
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable {
                        // Passes the checked state read during this composition, not a fresh read
                        // of selected.
                        toggleProductSelection(haptics, on, p, selected)
                    }
                    .padding(2.dp)
                    .size(22.dp),
                tint = if (on) palette.accent else palette.inkSoft,
            )
            // weight(1f) gives the card all the width left after the 26dp icon and the 10dp gap.
            Box(Modifier.weight(1f)) {
                ProductCard(p) {
                    toggleProductSelection(haptics, on, p, selected)
                }
            }
        }
    }
}
