/*
 * Draws one lazy-list entry. The pair at the given index goes to DocMonthCard, whose content
 * lambda turns one writeoff into a DocRow. Each row is built from the document's status, number,
 * date and line count, the writeoff's reason and, when showsTotals is set, its money total.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.documents.DocDates
import ru.weltalio.app.features.documents.DocMonthCard
import ru.weltalio.app.features.documents.DocRow
import ru.weltalio.app.features.documents.docStatusIcon
import ru.weltalio.app.features.receipts.ReceiptStatus
import ru.weltalio.app.features.receipts.receiptStatusColor

/** List item content: a month card with one row per writeoff of that month. */
class WriteoffMonthItemContent(
    private val items: List<Pair<String, List<WriteoffDTO>>>,
    private val showsTotals: Boolean,
    private val onOpen: Function1<WriteoffDTO, Unit>,
) : @Composable Function2<LazyItemScope, Int, Unit> {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val pair = items[index]
        DocMonthCard(pair.first, pair.second) {
            val writeoff = it
            val vector = docStatusIcon(writeoff.document.status)
            val statusColor = receiptStatusColor(writeoff.document.status)
            val reasonDisplay: CharSequence = writeoff.reasonDisplay
            // Fall back to the reason's label when there is no display text
            val reasonText = if (reasonDisplay.length == 0) {
                WriteoffsApi.reasonLabel(writeoff.reason)
            } else {
                reasonDisplay as String
            }
            // For example, document number 12 with 3 lines gives "12 · <short date> · 3 поз.".
            val docInfo = writeoff.document.docNumber + " · " + DocDates.short(writeoff.document.docDate) + " · " + writeoff.document.lines.size + " поз."
            // When totals are hidden, totalStr stays null.
            val totalStr = if (showsTotals) {
                moneyDisplay(writeoff.linesTotal)
            } else {
                null
            }
            val statusLabel = ReceiptStatus.label(writeoff.document.status)
            // Keyed on onOpen and writeoff, so the same click lambda is reused across
            // recompositions until either of them changes.
            val onClick = remember(onOpen, writeoff) { { onOpen(writeoff) } }
            DocRow(
                statusIcon = vector,
                color = statusColor,
                title = reasonText,
                docInfo = docInfo,
                totalStr = totalStr,
                statusLabel = statusLabel,
                onClick = onClick
            )
        }
    }
}
