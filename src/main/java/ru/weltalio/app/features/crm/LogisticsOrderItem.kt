/*
 * Draws one logistics order as a card row that passes the order to onOpen when tapped. The row
 * holds a source icon, then a column with a headline, an optional second title line, the formatted
 * total with an optional deal badge, and an optional status badge.
 */
package ru.weltalio.app.features.crm

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette

@Composable
internal fun LogisticsOrderItem(
    order: LogisticsOrder,
    palette: ThemePalette,
    onOpen: (LogisticsOrder) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().glassCard().clickable { onOpen(order) }.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only a source of exactly "avito" gets its own icon; any other value, empty included,
        // shows the box.
        Text(if (order.source == "avito") "🅰️" else "📦", fontSize = 18.sp)
        // weight(1f) gives the column all width left after the icon, which bounds the single-line
        // texts inside it.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = order.contactName.ifEmpty { order.title },
                color = palette.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // Adds the title as a second line only when it is non-empty and differs from the
            // contact name: contact "Ivan" with title "Ivan" shows one line, with title "Sofa" it
            // shows two.
            if (order.title.isNotEmpty() && order.title != order.contactName) {
                Text(
                    text = order.title,
                    color = palette.inkSoft,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = moneyDisplay(order.total),
                    color = palette.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (order.dealNumber.isNotEmpty()) {
                    StatusBadge("Сделка ${order.dealNumber}", palette.success)
                }
            }
            // Both the badge text and its color are derived from the raw status string, and the
            // badge is left out when that string is empty.
            if (order.avitoStatus.isNotEmpty()) {
                StatusBadge(orderStatusTitle(order.avitoStatus), orderStatusColor(order.avitoStatus))
            }
        }
    }
}
