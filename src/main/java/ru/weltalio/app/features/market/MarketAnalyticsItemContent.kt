/*
 * Renders one supply analytics row as a card inside a lazy list. The list's items are held
 * untyped, and invoke casts the item at the given index before it draws. The card shows the name,
 * an optional date, the sold and remaining counts, and three prices, with the margin coloured by
 * its sign.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Draws one supply analytics row as a card.
 */
internal class MarketAnalyticsItemContent(
    private val items: List<Any>,
    private val palette: ThemePalette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and the item there must be a SupplyAnalyticsRow, or the
        // cast throws.
        val r = items[index] as SupplyAnalyticsRow
        Column(
            modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(r.name, color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The date line is left out entirely when the formatted date is empty.
            MarketLabels.date(r.date).takeIf { it.isNotEmpty() }?.let {
                Text(it, color = palette.inkSoft, fontSize = 11.sp)
            }
            AnalyticsRowLine("Всего · Продано · Остаток", "${r.total} · ${r.sold} · ${r.unsold}")
            AnalyticsRowLine("Выручка", MarketLabels.price(r.revenue))
            AnalyticsRowLine("Себест.", MarketLabels.price(r.cost))
            // A margin that does not parse counts as 0.0 and shows in the success colour, while
            // "-12.5" shows in the danger colour.
            AnalyticsRowLine(
                "Маржа", MarketLabels.price(r.margin),
                color = if ((r.margin.toDoubleOrNull() ?: 0.0) >= 0.0) palette.success else palette.danger,
            )
        }
    }
}
