/*
 * Renders one month group of the returns list. The pair at index gives a month label and that
 * month's returns, and DocMonthCard renders each return as a DocRow.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.receipts.ReceiptStatus
import ru.weltalio.app.features.receipts.receiptStatusColor

internal class ReturnsListItemContent(
    private val items: List<Pair<String, List<ReturnDTO>>>,
    private val showsTotals: Boolean,
    private val onOpen: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (month, monthItems) = items[index]
        DocMonthCard(month, monthItems) { d ->
            val (statusIcon, statusTint) = docStatusIcon(d.document.status) to receiptStatusColor(d.document.status)
            val customer = d.customerName.ifEmpty { "Без клиента" }
            // Empty parts are dropped before joining, so a return with no origin deal reads
            // "number · date" with no trailing separator.
            val secondary = listOf(d.document.docNumber, DocDates.short(d.document.docDate), d.originDealNumber)
                .filter { it.isNotEmpty() }.joinToString(" · ")
            // When totals are hidden, DocRow gets a null amount.
            val amount = if (showsTotals) moneyDisplay(d.totalAmount) else null
            val statusLabel = ReceiptStatus.label(d.document.status)
            // Keyed on onOpen and d, so the same click lambda is reused across recompositions
            // until either one changes.
            val onClick = remember(onOpen, d) { { onOpen(d.id) } }
            DocRow(
                icon = statusIcon,
                tint = statusTint,
                title = customer,
                subtitle = secondary,
                amount = amount,
                tag = statusLabel,
                onClick = onClick,
            )
        }
    }
}
