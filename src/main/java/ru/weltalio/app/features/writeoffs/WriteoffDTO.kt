/*
 * Pairs a receipt document with a write-off reason and its display text, and derives the id and
 * line total from that document.
 */
package ru.weltalio.app.features.writeoffs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.weltalio.app.features.receipts.ReceiptDocument

// Списание = документ приёмки (ReceiptDocument) + поля причины.

@Serializable
data class WriteoffDTO(
    val document: ReceiptDocument = ReceiptDocument(),
    val reason: String = "other",
    @SerialName("reason_display") val reasonDisplay: String = "",
) {
    val id: Int get() = document.id

    /**
     * Sums every line's lineTotal as BigDecimal and counts any unparsable value as zero, so "1.50"
     * and "abc" give "1.50", and no lines give "0".
     */
    val linesTotal: String
        get() = document.lines
            .fold(java.math.BigDecimal.ZERO) { acc, l ->
                acc + (l.lineTotal.toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO)
            }
            .toPlainString()
}
