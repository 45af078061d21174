/*
 * Builds one row of the transfers list. The warehouse route is the title, the number, short date
 * and line count form the subtitle, and the state label is the tag.
 */
package ru.weltalio.app.features.documents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TransfersListItemContent(
    private val onOpen: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(d: TransferDTO) {
        val (statusIcon, statusTint) = transferStateIcon(d.state) to transferStateColor(d.state)
        // An empty warehouse name shows as a dash, so a transfer with no source reads "— → " plus
        // the destination.
        val from = d.fromWarehouseName.ifEmpty { "—" }
        val to = d.toWarehouseName.ifEmpty { "—" }
        val topLabel = "$from → $to"
        val bottomLabel = "${d.document.docNumber} · ${DocDates.short(d.document.docDate)} · ${d.document.lines.size} поз."
        // Falls back to the raw state code when there is no display text.
        val stateLbl = d.stateDisplay.ifEmpty { d.state }
        val onClick = remember(onOpen, d) { { onOpen(d.id) } }
        DocRow(
            icon = statusIcon,
            tint = statusTint,
            title = topLabel,
            subtitle = bottomLabel,
            tag = stateLbl,
            tagToneIndex = 5,
            onClick = onClick,
        )
    }
}
