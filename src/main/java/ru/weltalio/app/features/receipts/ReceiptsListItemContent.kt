/*
 * Renders one month group of receipts inside a lazy list. The entry at the given index is read as
 * a month label paired with its receipt rows. The label becomes a heading above a card, and the
 * card's rows are separated by inset dividers. Tapping a row passes that receipt's id to the open
 * callback.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.ThemePalette

class ReceiptsListItemContent(
    private val items: List<Any>,
    private val palette: ThemePalette,
    private val showsTotals: Boolean,
    private val onOpen: (Int) -> Unit
) {
    /**
     * The lazy list calls this once for each position, passing its item scope and the index into
     * items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // Each entry must be a pair of month string and receipt rows, and index must lie
            // within items, because neither is checked here.
            val item = items[index] as Pair<String, List<ReceiptRow>>
            val (month, monthItems) = item
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = receiptMonthTitle(month),
                modifier = Modifier.padding(horizontal = 4.dp),
                color = palette.inkSoft,
                fontSize = 15.sp,
                fontFamily = AppFonts.serif
            )
            Column(
                modifier = Modifier
                        .fillMaxWidth()
                        .glassCard(),
                verticalArrangement = Arrangement.Top
            ) {
                // This index shadows the outer parameter and counts rows within this month only.
                monthItems.forEachIndexed { index, receipt ->
                    // Hairline divider between rows
                    if (index > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(start = 66.dp)
                                .height(1.dp)
                                .background(palette.border)
                        )
                    }
                    // The showsTotals setting applies to every row in the group. Clicks report the
                    // receipt id, not a list position.
                    ReceiptRowCard(
                        receipt = receipt,
                        showTotal = showsTotals,
                        onClick = { onOpen(receipt.id) }
                    )
                }
            }
            }
        }

    }
}
