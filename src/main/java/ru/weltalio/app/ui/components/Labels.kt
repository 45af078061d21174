/*
 * Gathers small stateless pieces for cards and rows: section titles, a chevron, a tinted status
 * badge, a label and value row, an icon in a circle and a segmented switch. Colors come from
 * Theme.palette or from parameters; SegmentBar keeps no selection of its own and only reports taps
 * through onSelect, so the caller must feed the new key back as selected.
 */
package ru.weltalio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.Theme

/** Заголовок группы над карточкой. */
@Composable
fun SectionTitle(text: String) {
    // uppercase() uses the invariant locale, so the title does not change with device language.
    Text(
        text.uppercase(),
        color = Theme.palette.inkSoft,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 2.dp),
    )
}

/** Стрелка «перейти» в конце строки. */
@Composable
fun ChevronIcon() {
    Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
        Modifier.size(20.dp), tint = Theme.palette.inkSoft,
    )
}

/** Метка статуса: текст цвета [color] на его же бледной подложке. */
@Composable
fun StatusBadge(text: String, color: Color) {
    // maxLines = 1 keeps the badge to one line; RoundedCornerShape(50) means 50 percent corners,
    // so the ends are fully round.
    Text(
        text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** Строка «подпись — значение». */
@Composable
fun FieldRow(label: String, value: String) {
    val p = Theme.palette
    // Top alignment keeps the label beside the first line when a long value wraps.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        // Weights split the width 40 to 60, e.g. 120 dp and 180 dp in a 300 dp row.
        Text(label, color = p.inkSoft, fontSize = 13.sp, modifier = Modifier.weight(0.4f))
        Text(value, color = p.ink, fontSize = 14.sp, textAlign = TextAlign.End, modifier = Modifier.weight(0.6f))
    }
}

/** Значок в круглой подложке. */
@Composable
fun IconBubble(icon: ImageVector, tint: Color, bg: Color, size: Dp, iconSize: Dp) {
    // size and iconSize are independent; the icon is centered whatever their ratio.
    Box(Modifier.size(size).background(bg, CircleShape), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(iconSize), tint = tint)
    }
}

/**
 * Переключатель сегментов: [options] — пары «ключ — подпись», выбран [selected]. Выбранный
 * сегмент закрашен [brick] или, без него, accent.
 */
@Composable
fun SegmentBar(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    brick: Color? = null,
) {
    val p = Theme.palette
    val active = brick ?: p.accent
    // The 3 dp inset leaves the accentTint track visible around the selected segment's fill.
    Row(
        Modifier
            .fillMaxWidth()
            .background(p.accentTint, RoundedCornerShape(12.dp))
            .padding(3.dp),
    ) {
        // Each option gets equal width; a selected key matching no option highlights none, and
        // duplicate keys are all highlighted.
        options.forEach { (key, label) ->
            val on = key == selected
            // Unselected segments are transparent, so the track shows through; taps on the already
            // selected segment also call onSelect.
            Box(
                Modifier
                    .weight(1f)
                    .background(if (on) active else Color.Transparent, RoundedCornerShape(10.dp))
                    .clickable { onSelect(key) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (on) p.onAccent else p.ink,
                    fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}
