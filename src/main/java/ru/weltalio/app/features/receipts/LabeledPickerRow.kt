/*
 * Renders a full-width tappable row for choosing a value, with the label on the left and the
 * current value and chevron pushed to the right; the caller owns the value and the click handler,
 * so the row keeps no state of its own.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

// Draws one labeled row which opens a picker: a glass card with a label,
// the chosen value (or a prompt), and a chevron.
@Composable
internal fun LabeledPickerRow(
    label: String,
    value: String?,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val p = Theme.palette
    // Modifier order matters: clickable is applied after glassCard and before padding, so taps
    // anywhere on the card, padding included, reach onClick; with enabled false taps are ignored
    // but the row looks the same.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glassCard()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = p.ink, fontSize = 14.sp)
        // The weighted spacer takes all leftover width, so a long value is cut with an ellipsis
        // instead of wrapping.
        Spacer(Modifier.weight(1f))
        // A null value shows the fixed prompt text in softer ink; any non-null value uses normal
        // ink.
        Text(
            text = value ?: "Выбрать",
            color = if (value == null) p.inkSoft else p.ink,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chevron comes directly after the value.
        ChevronIcon()
    }
}
