/*
 * Stateless Compose building blocks for a product detail screen: a section header, a label/value
 * row, a round icon button, a captioned action button, and tappable storage, donor and history
 * cards. Each one reads its colours from Theme.palette at composition and keeps no state of its
 * own. Taps go straight back to the caller through the onClick lambda it passes in. DonorCardRow
 * places a DetailSectionHeader inside its own card. The card rows share the glassCard background
 * and the ChevronIcon affordance.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.components.copyable
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Building blocks of the product card: a section header, tap-to-copy detail rows,
 * action buttons and tappable storage / donor / history rows.
 */
@Composable
fun DetailSectionHeader(title: String) {
    // The top padding (14dp) is larger than the bottom padding (6dp), so the title sits close to
    // the content that follows it.
    Text(
        text = title,
        color = Theme.palette.inkSoft,
        fontFamily = AppFonts.serif,
        fontSize = 15.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 6.dp),
    )
}

/**
 * One label/value line, with an optional hairline divider under it. The whole row is passed to
 * copyable with the value and the label, so that modifier covers the full padded width.
 */
@Composable
fun DetailRow(label: String, value: String, divider: Boolean = true) {
    val p = Theme.palette
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .copyable(value, label)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // In a Row, Compose measures unweighted children first. The value Text therefore gets
            // its width before the label, and the label takes whatever is left. A long value
            // shrinks the label's column, and the value wraps to at most 3 lines.
            Text(label, color = p.inkSoft, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(12.dp))
            Text(
                value,
                color = p.ink,
                fontSize = 15.sp,
                textAlign = TextAlign.End,
                maxLines = 3,
            )
        }
        // The divider starts 16dp in, matching the row's horizontal padding so that it lines up
        // with the label text. Pass divider = false for the last row in a group.
        if (divider) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp)
                    .height(1.dp)
                    .background(p.border),
            )
        }
    }
}

/** Round 44dp glyph button; [label] becomes its content description. */
@Composable
fun RoundBarButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = Theme.palette
    // clip comes before background and clickable, so both the fill and the press ripple stay
    // inside the circle. The semantics label names the button for accessibility services.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(p.surface)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The contentDescription is null because the parent Box already carries the label. A
        // second description would be announced twice.
        Icon(icon, contentDescription = null, tint = p.ink, modifier = Modifier.size(22.dp))
    }
}

/**
 * Quick-action button: a 54dp circle (filled with [color] tint when not
 * [filled]) above a small caption.
 */
@Composable
fun ProductActionButton(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    color: Color = Theme.palette.accent,
    filled: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val p = Theme.palette
    // Modifier order matters here. alpha dims the circle and the caption together when the button
    // is disabled. Clipping to a 12dp rounded shape before clickable keeps the ripple inside those
    // corners. padding comes after clickable, so the 2dp margin is still part of the tap area.
    Column(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.5f)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 2.dp)
            .semantics { contentDescription = title },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The circle is solid color when filled. Otherwise it is color at 13% alpha; with the
        // default accent, that is a faint accent disc.
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(if (filled) color else color.copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon takes the opposite of the background. It uses p.onAccent over a solid fill
            // and the full color over the faint tint.
            Icon(
                icon,
                contentDescription = null,
                tint = if (filled) p.onAccent else color,
                modifier = Modifier.size(22.dp),
            )
        }
        // maxLines = 1 cuts a long caption off at one line, so buttons placed side by side stay
        // the same height.
        Text(title, color = p.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Storage-location row. When [code] is empty the row is an add-location prompt with a
 * scanner glyph (and a subtitle unless read-only); when set it shows the code in
 * monospace plus a humanReadable line. Tappable with a chevron unless read-only.
 */
@Composable
fun StorageRow(code: String, readOnly: Boolean, onClick: () -> Unit) {
    val p = Theme.palette
    // When readOnly is true, clickable is disabled, so onClick never fires. The chevron is also
    // left out further down. Because padding comes after clickable, the whole card is the tap
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glassCard()
            .clickable(enabled = !readOnly, onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The glyph depends on whether code is empty. An empty code shows the scanner icon beside
        // the attach prompt; a set code shows the stored-item icon.
        val glyph = if (code.isEmpty()) Icons.Default.QrCodeScanner else Icons.Default.Inventory2
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(p.accent.copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(glyph, null, tint = p.accent, modifier = Modifier.size(20.dp))
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Empty code has two variants. In read-only mode, one muted "not specified" line is
            // shown. Otherwise, an ink-coloured prompt is shown with a hint about typing or
            // scanning a code.
            if (code.isEmpty()) {
                Text(
                    if (readOnly) "Полка не указана" else "Прикрепить к полке",
                    color = if (readOnly) p.inkSoft else p.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (!readOnly) {
                    Text(
                        "Введите код или отсканируйте камерой",
                        color = p.inkSoft,
                        fontSize = 12.sp,
                    )
                }
            } else {
                Text(
                    code,
                    color = p.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                // humanReadable may return null, and the Elvis operator then shows the generic
                // fallback text. maxLines = 2 keeps a long description from stretching the card.
                Text(
                    ShelfCodeParser.humanReadable(code) ?: "Позиция на складе",
                    color = p.inkSoft,
                    fontSize = 12.sp,
                    lineHeight = 15.sp,
                    maxLines = 2,
                )
            }
        }
        // The chevron only appears when the row reacts to taps, so it matches the clickable state
        // above.
        if (!readOnly) ChevronIcon()
    }
}

/**
 * The donor car as a tappable card under a "Автомобиль-донор" header. Shows a car glyph,
 * the title (or a prompt when empty) and the number when present.
 */
@Composable
fun DonorCardRow(title: String, number: String, onClick: () -> Unit) {
    val p = Theme.palette
    // clickable sits on the outer Column, so the header as well as the car row opens the donor
    // card. Unlike StorageRow, this card cannot be switched to read-only.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassCard()
            .clickable(onClick = onClick),
    ) {
        DetailSectionHeader("Автомобиль-донор")
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(p.accentTint),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.DirectionsCar, null, tint = p.accent, modifier = Modifier.size(24.dp))
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // When title is empty, the call-to-action text is shown instead of a blank line.
                // Long titles stop at two lines with an ellipsis.
                Text(
                    title.ifEmpty { "Открыть карточку донора" },
                    color = p.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The number line is left out entirely when empty, so the title centres vertically
                // next to the icon.
                if (number.isNotEmpty()) {
                    Text(number, color = p.inkSoft, fontSize = 12.sp)
                }
            }
            ChevronIcon()
        }
    }
}

/** "Change history" row: a history glyph, the title and a chevron. */
@Composable
fun HistoryRow(onClick: () -> Unit) {
    val p = Theme.palette
    // The fixed 52dp height is set before the horizontal padding, so the padding sits inside that
    // height instead of adding to it. Unlike StorageRow, this row has a single line of text and no
    // vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glassCard()
            .clickable(onClick = onClick)
            .height(52.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(p.accent.copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.History, null, tint = p.accent, modifier = Modifier.size(18.dp))
        }
        Text(
            "История изменений",
            color = p.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
        // The title has weight(1f), which pushes the chevron to the trailing edge whatever the
        // title's width.
        ChevronIcon()
    }
}
