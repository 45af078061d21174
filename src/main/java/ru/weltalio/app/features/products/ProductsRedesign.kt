/*
 * Draws the header, product-type switch, group chips and status badges for the products list in
 * Jetpack Compose. None of it holds selection state: the selected type, group and filter flags
 * come in as parameters, and every tap is reported back through a callback. The caller must
 * therefore pass the new value back for a highlight to move. One key string drives both icon and
 * label, because productGroupIcon maps group keys and status keys alike, so a status that matches
 * a group key shows that group's icon. All colors are read from Theme.palette.
 */
package ru.weltalio.app.features.products

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.TripOrigin
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Matches the key exactly and case-sensitively. Any key not listed, including an empty string,
 * falls back to the Inbox icon, so an unknown group or status still renders an icon.
 */
fun productGroupIcon(key: String): ImageVector = when (key) {
    "posted" -> Icons.Default.Verified
    "sold" -> Icons.Default.ShoppingCart
    "reserved" -> Icons.Default.Lock
    "written_off" -> Icons.Default.Delete
    "draft" -> Icons.Default.Description
    "deleted" -> Icons.Default.Archive
    else -> Icons.Default.Inbox
}

/**
 * Lays out a caption and title on the left, a filter button and an optional scan button on the
 * right, and the type switch below. hasActiveFilters and activeFilterCount are independent inputs,
 * and the count is used only in the filter button's spoken description.
 */
@Composable
fun ProductsRootHeader(
    caption: String,
    title: String,
    hasActiveFilters: Boolean,
    activeFilterCount: Int,
    onFilter: () -> Unit,
    onScan: (() -> Unit)?,
    productType: String,
    onType: (String) -> Unit,
) {
    val c = Theme.palette
    Column(
        Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Заголовок + кнопки справа (фильтр + сканер)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width left after the fixed 44 dp buttons,
            // so a long title wraps instead of pushing the buttons off screen.
            Column(Modifier.weight(1f)) {
                Text(
                    caption,
                    color = c.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.2.sp,
                    maxLines = 1,
                )
                // Unlike the caption above, which is held to one line, the title has no line limit
                // and wraps.
                Text(
                    title,
                    color = c.ink,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AppFonts.serif,
                    lineHeight = 40.sp,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Фильтр
            Box(contentAlignment = Alignment.TopStart) {
                // The icon's own description is null, so a screen reader announces only the
                // semantics text set on this circle.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(c.surface)
                        .border(1.dp, c.border, CircleShape)
                        .clickable { onFilter() }
                        .semantics {
                            // With hasActiveFilters true and a count of 3, this reads "Фильтр
                            // запчастей, условий: 3". When hasActiveFilters is false, the count is
                            // ignored even if it is nonzero.
                            contentDescription = if (hasActiveFilters)
                                "Фильтр запчастей, условий: $activeFilterCount"
                            else "Фильтр запчастей"
                        },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.Tune, contentDescription = null, Modifier.size(20.dp), tint = c.accent) }
                // This 10 dp dot is placed after the button in the same Box, so it draws on top of
                // the button's top-end corner to mark that filters are active.
                if (hasActiveFilters) {
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(c.brick),
                    )
                }
            }
            // Сканер — только если передан обработчик
            if (onScan != null) {
                // The spacer sits inside the null check, so no gap is left when the scan button is
                // hidden.
                Spacer(Modifier.width(10.dp))
                // A filled accent circle with an onAccent icon sets the scan action apart from the
                // outlined filter button.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(c.accent)
                        .clickable { onScan() }
                        .semantics { contentDescription = "Найти товар по артикулу или штрихкоду" },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.QrCodeScanner, contentDescription = null, Modifier.size(20.dp), tint = c.onAccent) }
            }
        }
        // The switch spans the full width under the title row, and productType and onType pass
        // straight through.
        ProductTypeSwitch(productType, onType)
    }
}

/** Переключатель типа товара: «Запчасти» | «Шины и диски» — пилюльный выбор, как ProductGroupChips. */
@Composable
fun ProductTypeSwitch(productType: String, onType: (String) -> Unit) {
    val c = Theme.palette
    val h = rememberHaptics()
    // A corner radius of 50 percent makes a full pill at any height, and the same shape is reused
    // for the track and for each segment.
    val shape = RoundedCornerShape(50)
    // Padding applied after the border insets the segments, so a 3 dp ring of the track shows
    // around the active pill.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface, shape)
            .border(1.dp, c.border, shape)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // "part" and "wheel" are the exact strings onType receives. A productType matching neither
        // one leaves both segments inactive.
        listOf(Triple("part", "Запчасти", Icons.Default.Handyman), Triple("wheel", "Шины и диски", Icons.Default.TripOrigin))
            .forEach { (key, label, icon) ->
                val active = productType == key
                // Background and foreground animate over 180 ms when the selection changes, so the
                // pill fades between segments instead of jumping. Both animations are called per
                // segment, in a fixed order, on every composition.
                val bg by animateColorAsState(if (active) c.accent else Color.Transparent, tween(180), label = "typeBg")
                val fg by animateColorAsState(if (active) c.onAccent else c.inkSoft, tween(180), label = "typeFg")
                // weight(1f) splits the width equally between the two segments. Tapping the
                // segment that is already active gives no haptic and no callback, so onType fires
                // only on a real change.
                Row(
                    Modifier
                        .weight(1f)
                        .height(36.dp)
                        .clip(shape)
                        .background(bg, shape)
                        .clickable { if (!active) { h.tap(); onType(key) } },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(icon, contentDescription = null, Modifier.size(16.dp), tint = fg)
                    Spacer(Modifier.width(6.dp))
                    Text(label, color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
    }
}

/**
 * Emits one chip per entry of ProductGroups.all, in that order, inside a horizontally scrolling
 * row. Each chip's count is looked up in counts by the same key.
 */
@Composable
fun ProductGroupChips(
    selectedKey: String,
    counts: Map<String, Int>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Theme.palette
    val h = rememberHaptics()
    // horizontalScroll comes before padding, so the 16 dp side inset belongs to the scrolled
    // content and moves with it rather than framing the viewport.
    Row(
        modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ProductGroups.all.forEach { (key, label) ->
            val active = key == selectedKey
            // A key that is missing from counts is treated as 0, which hides the count badge.
            val count = counts[key] ?: 0
            val shape = RoundedCornerShape(50)
            // The active chip sets its border to transparent but keeps the 1 dp width, so a chip
            // does not change size when selected. As in the type switch, tapping the active chip
            // does nothing.
            Row(
                Modifier
                    .height(36.dp)
                    .clip(shape)
                    .background(if (active) c.accent else c.surface, shape)
                    .border(1.dp, if (active) Color.Transparent else c.border, shape)
                    .clickable { if (!active) { h.tap(); onSelect(key) } }
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fg is computed once so that the icon, the label and the count share one color.
                val fg = if (active) c.onAccent else c.ink
                Icon(productGroupIcon(key), contentDescription = null, Modifier.size(14.dp), tint = fg)
                Text(label, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                // The badge appears only for counts above zero; zero and negative values hide it.
                // On the active chip its background is fg at 25% alpha over the accent fill, and
                // inactive chips use accentTint instead.
                if (count > 0) {
                    Text(
                        count.toString(),
                        color = fg,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 13.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (active) fg.copy(alpha = 0.25f) else c.accentTint)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    )
                }
            }
        }
    }
}

/** Цветной бейдж статуса: иконка и подпись. */
@Composable
fun ProductStatusBadge(status: String) {
    // One color from productStatusColor is used at full strength for the icon and text and at 15%
    // alpha for the background, so every part of the badge is tinted by the status.
    val color = productStatusColor(status)
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Reusing productGroupIcon gives a status the same icon as the group chip with the same
        // key, and an unlisted status gets the Inbox fallback.
        Icon(productGroupIcon(status), contentDescription = null, Modifier.size(11.dp), tint = color)
        // The label comes from ProductLabels.status and is held to a single line.
        Text(
            ProductLabels.status(status),
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 13.sp,
            maxLines = 1,
        )
    }
}
