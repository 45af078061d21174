/*
 * Draws one month group of a lazy list: the index picks a (month key, inventories) pair, and
 * DocMonthCard renders each inventory as a DocRow whose icon, tint and amount come from
 * inventoryLook.
 */
package ru.weltalio.app.features.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.weltalio.app.features.documents.DocDates
import ru.weltalio.app.features.documents.DocMonthCard
import ru.weltalio.app.features.documents.DocRow

class InventoryItemContent(
    private val items: List<Pair<String, List<InventoryDTO>>>,
    private val onOpen: Function1<InventoryDTO, Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        val monthKey = it.first
        val monthItems = it.second
        DocMonthCard(monthKey = monthKey, items = monthItems) { inv ->
            val look = inventoryLook(inv)
            val icon = look.icon
            val color = look.color
            val title = inventoryTitle(inv)
            // Joins the number, short date and warehouse with " · " after dropping empty parts, so
            // number "12" with an empty warehouse gives "12 · " followed by the date.
            val sub = listOf(inv.document.docNumber, DocDates.short(inv.document.docDate), inv.document.warehouseName)
                .filter { it.isNotEmpty() }.joinToString(" · ")
            val result = look.result
            DocRow(
                icon = icon,
                tint = color,
                title = title,
                subtitle = sub,
                amount = result,
                onClick = { onOpen(inv) },
            )
        }
    }
}
