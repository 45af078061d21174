/*
 * Renders a list of AHO items inside one glass card and reports which one the user tapped by
 * writing it into the shared selectedItem state. Each row is drawn by the private row composable,
 * which shows a 40 dp thumbnail, a title, an optional subtitle line and a trailing chevron, and
 * forwards the tap to a per-item click lambda.
 */
package ru.weltalio.app.features.aho

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.ThemePalette

// This file holds part of the AHO scan screens: the location list rows, the
// "place here" action and the item row.

@Composable
internal fun LazyItemScope.ahoLocationItemContent(
    container: AppContainer,
    palette: ThemePalette,
    items: MutableState<List<AhoItem>>,
    selectedItem: MutableState<AhoItem?>,
) {
    
        Column(modifier = Modifier
            .fillMaxWidth()
            .glassCard()) {
            // Reads items.value during composition, so replacing the list recomposes the card, and
            // rows appear in list order.
            items.value.forEachIndexed { i, item ->
                val onItemClick = remember(item) { { selectedItem.value = item } }
                // The click lambda is remembered per item, so a row keeps the same instance until
                // its item changes.
                AhoItemRow(container, item, onItemClick)
                // Dividers go only between rows: with three items, indices 0 and 1 get one and
                // index 2 none. The 66 dp start inset is 14 dp row padding plus the 40 dp
                // thumbnail plus 12 dp spacing, so each line starts under the text.
                if (i < items.value.lastIndex) HorizontalDivider(
                    color = palette.border,
                    modifier = Modifier.padding(start = 66.dp),
                )
            }
        }
    
}

/** Строка вещи. */
@Composable
private fun AhoItemRow(container: AppContainer, item: AhoItem, onClick: () -> Unit) {
    val palette = Theme.palette
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AhoThumb(container, item, 40.dp)

        // Weight 1f gives the text column all width left after the thumbnail and chevron.
        Column(Modifier.weight(1f)) {
            // A blank title falls back to a placeholder label.
            Text(
                item.title.ifEmpty { "Без названия" },
                fontSize = 15.sp, maxLines = 2, color = palette.ink,
            )
            // Empty parts are dropped before joining, so no doubled or dangling separators appear;
            // with only a number, the line is just that number.
            val sub = listOf(item.numberLabel, item.group, item.holderLabel)
                .filter { it.isNotEmpty() }.joinToString(" · ")
            // When all three parts are empty, the subtitle is skipped and the row shows only the
            // title.
            if (sub.isNotEmpty()) {
                Text(
                    sub,
                    fontSize = 12.sp, maxLines = 1, color = palette.inkSoft,
                )
            }
        }
        ChevronIcon()
    }
}
