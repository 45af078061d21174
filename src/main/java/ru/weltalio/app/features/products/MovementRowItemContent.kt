/*
 * Draws one movement as a glass card. A header row shows the title (or kind when the title is
 * empty), an optional document number and a right-aligned day label. Below it, an optional meta
 * line joins status, amount and quantity.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

/** Строка движения — карточка (заголовок или kind · doc · статус · сумма · ×qty · дата). */
@Composable
internal fun MovementRow(items: List<ProductMovementRow>, palette: ThemePalette, index: Int) {
    run {
        // The index must lie within items, otherwise this throws.
        val r = items[index]
        Column(
            Modifier
                .fillMaxWidth()
                .glassCard()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    r.title.ifEmpty { r.kind },
                    color = palette.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (r.docNumber.isNotEmpty()) {
                    Spacer(Modifier.size(6.dp))
                    Text(r.docNumber, color = palette.accent, fontSize = 12.sp)
                }
                // The weighted spacer takes the leftover width, pushing the day label to the right
                // edge.
                Spacer(Modifier.weight(1f))
                (r.at?.takeIf { it.length >= 10 })?.let {
                    // Only the first ten characters of at go to dayLabel; an at value shorter than
                    // ten characters shows no label.
                    Text(dayLabel(it.take(10)), color = palette.inkSoft, fontSize = 11.sp)
                }
            }
            // A part is dropped when the status is empty, the amount is null, empty or exactly
            // "0", or the quantity is null or at most 1.0; for example, quantity 2.7 shows "× 2"
            // because toInt truncates.
            val meta = listOfNotNull(
                r.status.takeIf { it.isNotEmpty() },
                r.amount?.takeIf { it.isNotEmpty() && it != "0" }?.let { money(it) },
                r.quantity?.takeIf { it > 1.0 }?.let { "× ${it.toInt()}" },
            )
            // When all three parts are dropped, the card shows only the header row.
            if (meta.isNotEmpty()) {
                Text(meta.joinToString(" · "), color = palette.inkSoft, fontSize = 12.sp)
            }
        }
    }
}
