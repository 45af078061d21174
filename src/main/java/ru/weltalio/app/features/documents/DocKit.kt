/*
 * Supplies the Compose pieces that document screens are built from, all coloured from
 * Theme.palette, with cards drawn on glassCard surfaces. Callers pass ready-formatted text, except
 * where a raw amount goes through moneyDisplay, and receive taps through callbacks. The
 * composables remember nothing themselves besides the menu's open flag and the chips' scroll
 * state. Divider insets are matched to each row layout so lines start under the text column, not
 * under the icon. The deals list, for example, combines the top bar, add button, filter chips,
 * divider, row and empty state.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.receipts.ReceiptLine
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.IconBubble
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

// Общие части экранов документов (приходы, списания, инвентаризации, возвраты, перемещения).

/** Верхняя строка экрана документа: «назад», заголовок и необязательное действие справа. */
@Composable
fun DocTopBar(title: String, onBack: () -> Unit, action: (@Composable () -> Unit)? = null) {
    val p = Theme.palette
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = p.ink)
        }
        // The title takes the remaining width with weight 1f and ellipsizes on one line, which
        // keeps the optional action pinned at the right end.
        Text(
            title, color = p.ink, fontFamily = AppFonts.serif, fontSize = 22.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        action?.invoke()
    }
}

/** Кнопка «+» для верхней строки. */
@Composable
fun DocAddButton(contentDescription: String, onClick: () -> Unit) {
    val p = Theme.palette
    IconButton(onClick = onClick) {
        // RoundedCornerShape(50) means 50 percent corners, so the 34 dp accent box is a full
        // circle behind the plus icon.
        Box(Modifier.size(34.dp).background(p.accent, RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Add, contentDescription, tint = p.onAccent)
        }
    }
}

/** Меню «⋮» с действиями над документом; разрушительные пункты — цветом danger. */
@Composable
fun DocMoreMenu(actions: List<DocMenuAction>, enabled: Boolean = true) {
    val p = Theme.palette
    // Each menu instance keeps its own open flag.
    var open by remember { mutableStateOf(false) }
    Box {
        // While disabled, the button cannot open the menu.
        IconButton(onClick = { open = true }, enabled = enabled) {
            Icon(Icons.Default.MoreVert, "Действия", tint = p.ink)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            actions.forEach { a ->
                val tint = if (a.destructive) p.danger else p.ink
                // The menu closes before the action runs. Destructive items tint both text and
                // icon with danger.
                DropdownMenuItem(
                    text = { Text(a.title, color = tint) },
                    leadingIcon = { Icon(a.icon, null, tint = tint) },
                    onClick = { open = false; a.run() },
                )
            }
        }
    }
}

/** Значок статуса документа: черновик, проведён, отменён. */
fun docStatusIcon(status: String): ImageVector = when (status) {
    "posted" -> Icons.Default.CheckCircle
    "cancelled" -> Icons.Outlined.Cancel
    else -> Icons.Outlined.EditNote
}

/** Подзаголовок раздела экрана документа. */
@Composable
fun DocSectionTitle(text: String) {
    Text(
        text, color = Theme.palette.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp),
    )
}

/** Тонкая линия между строками карточки с отступом [leading] dp слева. */
@Composable
fun DocDivider(leading: Int) {
    // Thin 0.5 dp line. leading is in dp and matches the row layout: 64 for DocRow is 14 dp
    // padding + 38 dp bubble + 12 dp spacing.
    HorizontalDivider(Modifier.padding(start = leading.dp), thickness = 0.5.dp, color = Theme.palette.border)
}

/** Заголовок месяца над группой документов. */
@Composable
fun DocMonthHeader(monthKey: String) {
    // monthKey is passed to DocDates.monthTitle as is, so it must be in whatever form that
    // function reads.
    Text(
        DocDates.monthTitle(monthKey), color = Theme.palette.ink, fontFamily = AppFonts.serif,
        fontSize = 17.sp, modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 6.dp),
    )
}

/** Месяц документов: заголовок и карточка строк, разделённых линиями. */
@Composable
fun <T> DocMonthCard(monthKey: String, items: List<T>, row: @Composable (T) -> Unit) {
    Column {
        DocMonthHeader(monthKey)
        Column(Modifier.fillMaxWidth().glassCard()) {
            // Dividers go only between rows (i > 0), so a one-item month has none. The 64 dp inset
            // lines up with DocRow's text.
            items.forEachIndexed { i, item ->
                if (i > 0) DocDivider(leading = 64)
                row(item)
            }
        }
    }
}

/** Цвета меток строки документа по номеру тона. */
@Composable
private fun docTone(index: Int): Color {
    val p = Theme.palette
    // mod keeps the index in 0..5 even for negatives: 7 gives 1 (warning), and -1 gives 5
    // (accent).
    return listOf(p.inkSoft, p.warning, p.success, p.danger, p.brick, p.accent)[index.mod(6)]
}

/**
 * Строка документа в списке: значок статуса, две строки текста, справа сумма и метка статуса
 * тона [tagToneIndex].
 */
@Composable
fun DocRow(
    icon: ImageVector,
    tint: Color,
    title: String,
    subtitle: String,
    amount: String? = null,
    tag: String? = null,
    tagToneIndex: Int = 0,
    onClick: () -> Unit,
) {
    val p = Theme.palette
    // clickable comes before padding, so the whole padded row is the tap target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The bubble pairs the full tint with a copy at alpha 0.14, using the sizes 38 dp and 20
        // dp.
        IconBubble(icon, tint, tint.copy(alpha = 0.14f), 38.dp, 20.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Title and subtitle stay on one line with ellipsis, so long text shrinks inside the
            // weighted column instead of pushing the amount aside.
            Text(title, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = p.inkSoft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Without a weight, the right column takes its natural width; either line may be absent.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (amount != null) Text(amount, color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            if (tag != null) StatusBadge(tag, docTone(tagToneIndex))
        }
    }
}

/** Строка-карточка документа: номер, статус, сумма и комментарий. */
@Composable
fun DocRowCard(number: String, status: String, isDraft: Boolean, total: String?, comment: String?, modifier: Modifier) {
    val p = Theme.palette
    // The caller's modifier comes first. Padding before glassCard spaces cards 4 dp apart, and
    // padding after it insets the content 14 dp.
    Column(
        modifier.fillMaxWidth().padding(vertical = 4.dp).glassCard().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(number, color = p.ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // total is a raw amount formatted here, unlike DocRow, which takes formatted text.
            if (total != null) Text(moneyDisplay(total), color = p.ink, fontSize = 14.sp)
        }
        // Only two tones: any non-draft status shows as success.
        StatusBadge(status, if (isDraft) p.warning else p.success)
        if (comment != null) Text(comment, color = p.inkSoft, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** Шапка карточки документа: статус, дата, подзаголовок, сумма и число позиций. */
@Composable
fun DocHeader(
    status: String,
    statusIcon: ImageVector,
    statusTint: Color,
    dateText: String,
    subtitle: String,
    amount: String? = null,
    positions: String,
) {
    val p = Theme.palette
    Column(Modifier.fillMaxWidth().glassCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(statusIcon, null, Modifier.size(18.dp), tint = statusTint)
            Text(status, color = statusTint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The spacer pushes the date to the right edge of the status row.
            Spacer(Modifier.weight(1f))
            Text(dateText, color = p.inkSoft, fontSize = 13.sp)
        }
        Text(subtitle, color = p.ink, fontFamily = AppFonts.serif, fontSize = 19.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(positions, color = p.inkSoft, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The amount is optional; the positions text always fills the rest of the bottom row.
            if (amount != null) Text(amount, color = p.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Карточка «подпись — значение». */
@Composable
fun DocInfoCard(rows: List<Pair<String, String>>) {
    val p = Theme.palette
    Column(Modifier.fillMaxWidth().glassCard()) {
        // Dividers inset by 14 dp, the rows' horizontal padding, so lines start under the labels.
        // Labels get 40 percent of the width and values 60 percent; values wrap rather than
        // ellipsize.
        rows.forEachIndexed { i, (label, value) ->
            if (i > 0) DocDivider(leading = 14)
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.Top) {
                Text(label, color = p.inkSoft, fontSize = 13.sp, modifier = Modifier.weight(0.4f))
                // An empty value shows a dash.
                Text(value.ifEmpty { "—" }, color = p.ink, fontSize = 14.sp, modifier = Modifier.weight(0.6f))
            }
        }
    }
}

/**
 * Состав документа: строки товаров с миниатюрой, номером и суммой [lineTotalOf]; нажатие отдаёт
 * id товара. [trailing] рисуется в конце строки, [total] — итогом под строками.
 */
@Composable
fun DocLinesCard(
    lines: List<ReceiptLine>,
    lineTotalOf: (ReceiptLine) -> String = { moneyDisplay(it.lineTotal) },
    total: String? = null,
    emptyText: String = "В документе нет товаров",
    onItemClick: (Int) -> Unit = {},
    trailing: (@Composable (ReceiptLine) -> Unit)? = null,
) {
    val p = Theme.palette
    // With no lines, only the empty card is drawn, and total is not shown even if given.
    if (lines.isEmpty()) {
        EmptyState(text = emptyText, modifier = Modifier.fillMaxWidth().glassCard())
        return
    }
    Column(Modifier.fillMaxWidth().glassCard()) {
        lines.forEachIndexed { i, l ->
            if (i > 0) DocDivider(leading = 68)
            // Every row is clickable, but onItemClick fires only when product holds an id.
            Row(
                Modifier.fillMaxWidth().clickable { l.product?.let(onItemClick) }.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(Modifier.size(42.dp).background(p.accentTint, RoundedCornerShape(8.dp))) {
                    // The image loads only for a non-empty URL; otherwise the tinted 8 dp rounded
                    // box stays as the placeholder.
                    if (!l.thumbnailUrl.isNullOrEmpty()) AsyncImage(l.thumbnailUrl, null, Modifier.size(42.dp))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The product name falls back to the product number.
                    Text(l.productName.ifEmpty { l.productNumber }, color = p.ink, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Empty parts are dropped: number "A-1" with no shelf gives "A-1", and with
                    // shelf "S3" gives "A-1 · S3".
                    val meta = listOf(l.productNumber, l.shelfCode).filter { it.isNotEmpty() }.joinToString(" · ")
                    if (meta.isNotEmpty()) Text(meta, color = p.inkSoft, fontSize = 12.sp, fontFamily = AppFonts.mono)
                    // Each issue is drawn as its own line in danger colour.
                    l.issues.forEach { Text(it, color = p.danger, fontSize = 12.sp) }
                }
                Text(lineTotalOf(l), color = p.ink, fontSize = 14.sp)
                trailing?.invoke(l)
            }
        }
        // The total row sits below a full-width divider (leading 0) to set it apart from the item
        // rows.
        if (total != null) {
            DocDivider(leading = 0)
            Row(Modifier.fillMaxWidth().padding(14.dp)) {
                Text("Итого", color = p.inkSoft, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text(total, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Пустой список документов: значок, заголовок и подсказка. */
@Composable
fun DocEmptyState(icon: ImageVector, title: String, hint: String? = null) {
    val p = Theme.palette
    // 60 dp of top padding places the state well below the filters.
    Column(
        Modifier.fillMaxWidth().padding(top = 60.dp, start = 24.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, Modifier.size(40.dp), tint = p.inkSoft)
        Text(title, color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        if (hint != null) Text(hint, color = p.inkSoft, fontSize = 13.sp)
    }
}

/** Фильтры-чипы: [filters] — пары «ключ — подпись». */
@Composable
fun DocFilterChips(filters: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    val p = Theme.palette
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Selection is by key equality, so if selected matches no key, no chip is highlighted. The
        // row scrolls sideways when the chips exceed the width.
        filters.forEach { (key, label) ->
            val on = key == selected
            // clickable sits between background and padding, so the whole padded pill responds to
            // taps.
            Text(
                label,
                color = if (on) p.onAccent else p.ink,
                fontSize = 13.sp,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier
                    .background(if (on) p.accent else p.accentTint, RoundedCornerShape(50))
                    .clickable { onSelect(key) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
    }
}

/** Нижняя панель действий: главная кнопка и необязательная вторая слева. */
@Composable
fun DocActionBar(
    primaryLabel: String,
    primaryEnabled: Boolean = true,
    posting: Boolean = false,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
    onPrimary: () -> Unit,
) {
    val p = Theme.palette
    Row(
        Modifier.fillMaxWidth().background(p.surface).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The secondary button appears only when both its label and its handler are given.
        if (secondaryLabel != null && onSecondary != null) {
            // posting disables both buttons. The primary is enabled only if primaryEnabled holds
            // and posting does not, and while posting it shows its loading state.
            OutlinedButton(onClick = onSecondary, enabled = !posting, modifier = Modifier.height(50.dp)) {
                Text(secondaryLabel, color = p.ink)
            }
            // The spacer is a child of the row, so the gap between the buttons is 10 + 2 + 10 = 22
            // dp.
            Spacer(Modifier.width(2.dp))
        }
        PrimaryButton(primaryLabel, Modifier.weight(1f), enabled = primaryEnabled && !posting, loading = posting, onClick = onPrimary)
    }
}
