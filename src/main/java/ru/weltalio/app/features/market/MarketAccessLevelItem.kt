/*
 * Renders one tappable glass card in a lazy list of access levels, taking the level at the given
 * index from the list. Tapping hands that level to a click handler built with the shared editing
 * state. The card shows the level's name and its counts of companies, listings and products. When
 * the level has members, it also shows their names joined by commas and cut to two lines.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

// ─── Элемент списка уровней доступа ──────

@Composable
fun LazyItemScope.MarketAccessLevelItem(
    index: Int,
    items: List<AccessLevelDTO>,
    editing: MutableState<AccessLevelDTO?>,
    palette: ThemePalette,
) {
    // The index must be within the bounds of items, or this lookup throws.
    val level = items[index]
    // The click handler is remembered per level, so it is rebuilt only when the level value
    // changes, not on every recomposition.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassCard()
            .clickable(onClick = remember(level) { MarketAccessLevelsEditClick(level, editing) })
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(level.name, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Компаний ${level.members.size} · комплектов ${level.listingsCount} · товаров ${level.productsCount}",
            color = palette.inkSoft,
            fontSize = 12.sp,
        )
        // The names row is skipped entirely for a level with no members, so the card has no empty
        // text line.
        if (level.members.isNotEmpty()) {
            Text(
                level.members.joinToString(", ") { MarketAccessLevelCompanyName(it) },
                color = palette.inkSoft,
                fontSize = 12.sp,
                maxLines = 2,
            )
        }
    }
}
