/*
 * Shows a cash summary for a day or a period from a CashDayDTO whose amounts arrive as decimal
 * strings. CashDayBlock shows an error banner, a spinner, nothing, or the content. The content is
 * a headline net total, a cash tile, a payment-count tile and a list of sources. Before
 * CashSourcesCard draws the sources, groupCashSources merges every row whose name matches a
 * CashGroupBases entry into one line per base. CashSourcesCard keeps the set of expanded group
 * keys, and CashSourceRow formats each row with cashSubLine and paymentsCountLabel.
 */
package ru.weltalio.app.features.analytics

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal

import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.components.cardShape
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/** Базы групп кассовых точек: строки «<база>» и «<база> <хвост>» складываются в одну. */
val CashGroupBases = listOf(
    "Авито доставка НВ",
    "Авито доставка Основное",
)

/** База группы для имени точки, иначе null. */
fun cashGroupOf(name: String): String? =
    CashGroupBases.firstOrNull { name == it || name.startsWith("$it ") }

/**
 * Parses loosely: a null, blank or unparseable string becomes zero, so sign checks and sums never
 * throw. For example, " 12.50 " trims to 12.50 and "abc" gives 0.
 */
private fun dec(raw: String?): BigDecimal =
    raw?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO

/** «приход X · возврат Y [· расход Z]».
 *  Расход — только если он больше нуля. */
fun cashSubLine(income: String, refund: String, expense: String): String {
    // Every ordinary space becomes a non-breaking space, including any that moneyDisplay puts
    // inside the amount. Each label-and-amount pair then wraps as a unit, and the text can break
    // only at the " · " separators.
    fun part(label: String, amt: String): String = "$label ${moneyDisplay(amt)}".replace(' ', '\u00A0')
    val parts = buildList {
        add(part("приход", income))
        add(part("возврат", refund))
        // Expense is added only when it is strictly positive. A zero, negative, blank or
        // unparseable expense is left out, while income and refund always appear, even when they
        // are zero.
        if (dec(expense).signum() > 0) add(part("расход", expense))
    }
    return parts.joinToString(" · ")
}

/** «N платежей» с русской плюрализацией (1 платёж · 2–4 платежа · 5+ платежей). */
fun paymentsCountLabel(n: Int): String {
    // Teens are checked through mod100 first so that 11–14 take "платежей" even though they end in
    // 1–4. For example, 21 gives mod10 1 and so "21 платёж", while 112 gives mod100 12 and so "112
    // платежей".
    val mod100 = n % 100
    val mod10 = n % 10
    val word = when {
        mod100 in 11..14 -> "платежей"
        mod10 == 1 -> "платёж"
        mod10 in 2..4 -> "платежа"
        else -> "платежей"
    }
    return "$n $word"
}

/** Блок кассы: итог за день или период, мини-блоки «Наличные» и «Платежей», список источников.
 *  Суммы — строки BigDecimal, выводятся через moneyDisplay. */
@Composable
fun CashDayBlock(title: String, isPeriod: Boolean, dto: CashDayDTO?, loading: Boolean, error: String?) {
    val p = Theme.palette
    // This one suffix serves both the headline label and the caption of the payments tile.
    val sec = if (isPeriod) "за период" else "за день"
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle(title)
        // Branch order matters. Whenever dto is present the content wins, so old data stays on
        // screen during a reload or after a failed refresh. Without data, an error beats the
        // spinner. With no data, no error and no loading, only the title shows.
        when {
            dto == null && error != null -> ErrorBanner("Касса не загрузилась: $error")
            dto == null && loading -> Box(
                modifier = Modifier.fillMaxWidth().glassCard().padding(20.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = p.accent) }
            dto == null -> {}
            else -> {
                // итог «Доход <период>»: accent при плюсе, danger при минусе; под ним
                // разбивка «приход · возврат [· расход]».
                Column(
                    modifier = Modifier.fillMaxWidth().glassCard().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text("Доход $sec", fontSize = 12.sp, color = p.inkSoft)
                    // A negative net is drawn in danger and a zero or positive net in accent. An
                    // unparseable net parses to zero and so is drawn in accent.
                    Text(
                        moneyDisplay(dto.total.net),
                        fontSize = 26.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        color = if (dec(dto.total.net).signum() < 0) p.danger else p.accent,
                    )
                    Text(cashSubLine(dto.total.income, dto.total.refund, dto.total.expense),
                        fontSize = 11.sp, color = p.inkSoft)
                }
                // мини-блоки «Наличные» и «Платежей»: IntrinsicSize.Min вместе с
                // fillMaxHeight выравнивают их по высоте.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // This tile is tinted by hand with accentTint and an accent border instead of
                    // glassCard. Its net falls back to ink, not accent, when it is not negative.
                    Column(
                        modifier = Modifier.weight(1f)
                            .fillMaxHeight()
                            .clip(cardShape)
                            .background(p.accentTint)
                            .border(1.dp, p.accent.copy(alpha = 0.25f), cardShape)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.AccountBalanceWallet, null, Modifier.size(14.dp), tint = p.accent)
                            Spacer(Modifier.width(5.dp))
                            Text("Наличные", fontSize = 12.sp, color = p.accent)
                        }
                        Text(
                            moneyDisplay(dto.cash.net),
                            fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            color = if (dec(dto.cash.net).signum() < 0) p.danger else p.ink,
                        )
                        Text(cashSubLine(dto.cash.income, dto.cash.refund, dto.cash.expense),
                            fontSize = 11.sp, color = p.inkSoft)
                    }
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight().glassCard().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text("Платежей", fontSize = 12.sp, color = p.inkSoft)
                        // This shows the raw total.payments number without the plural word that
                        // the source rows use. The period suffix sits below it as a caption.
                        Text("${dto.total.payments}", fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            color = p.ink, maxLines = 1)
                        Text(sec, fontSize = 11.sp, color = p.inkSoft)
                    }
                }
                // Grouping is not remembered, so it runs again each time this branch recomposes.
                CashSourcesCard(groupCashSources(dto.bySource))
            }
        }
    }
}

/** Складывает источники по базам CashGroupBases; группа из одной точки и прочие строки
 *  остаются одиночными строками. Порядок — по первому появлению. */
internal fun groupCashSources(rows: List<CashDayDTO.Source>): List<CashSourceLine> {
    // A Slot is one output line, kept in the order it first appeared. single is set for rows
    // without a base, and children collects the rows for a base.
    class Slot(val key: String, val single: CashDayDTO.Source?) {
        val children: MutableList<CashDayDTO.Source> = ArrayList()
    }
    val out = mutableListOf<Slot>()
    // byBase lets later rows of a base join the slot made at the base's first appearance. For
    // example, rows [A, base+" 1", B, base+" 2"] become slots [A, base, B], and the base slot
    // holds two children.
    val byBase = HashMap<String, Slot>()
    for (s in rows) {
        val base = cashGroupOf(s.name)
        if (base == null) {
            // A row without a base is keyed by its own name. Duplicate names therefore give
            // separate lines that share one key.
            out += Slot(s.name, s)
            continue
        }
        // getOrPut creates the slot and adds it to out only once per base, which fixes its place
        // at the base's first row.
        val slot = byBase.getOrPut(base) { Slot(base, null).also { out += it } }
        slot.children.add(s)
    }
    return out.map { slot ->
        val kids = slot.children
        val single = slot.single
        when {
            single != null -> CashSourceLine(slot.key, single)
            // A base that matched only one row gets no aggregate: that row is passed as it is,
            // with no child list, under the base key.
            kids.size == 1 -> CashSourceLine(slot.key, kids[0])
            else -> {
                // сумма строк BigDecimal по выбранному полю
                fun sum(pick: (CashDayDTO.Source) -> String): String =
                    kids.fold(BigDecimal.ZERO) { acc, s -> acc + dec(pick(s)) }.toPlainString()
                // Each amount field is summed as BigDecimal, with unparseable strings counted as
                // zero. toPlainString keeps exponent notation out of the result, and counts add as
                // Int. For example, nets "100.50" and "-20" give "80.50". id is null and isCash is
                // false whatever the children hold.
                val agg = CashDayDTO.Source(
                    id = null, name = slot.key, isCash = false,
                    income = sum { it.income },
                    refund = sum { it.refund },
                    expense = sum { it.expense },
                    net = sum { it.net },
                    count = kids.sumOf { it.count },
                )
                // The children are copied with toList, so the line does not share the slot's
                // mutable list.
                CashSourceLine(slot.key, agg, kids.toList())
            }
        }
    }
}

/** Список источников кассы; тап по группе раскрывает её точки. */
@Composable
private fun CashSourcesCard(lines: List<CashSourceLine>) {
    val p = Theme.palette
    // remember keeps the set across recompositions. Each toggle builds a new set rather than
    // changing this one, and that assignment is the state write that triggers the redraw.
    var expanded by remember { mutableStateOf(emptySet<String>()) }
    Column(modifier = Modifier.fillMaxWidth().glassCard()) {
        if (lines.isEmpty()) {
            Text(
                "За этот период платежей нет",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 18.dp),
                fontSize = 13.sp, color = p.inkSoft, textAlign = TextAlign.Center,
            )
        } else {
            // A one-dp divider goes before every line except the first.
            lines.forEachIndexed { i, g ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(p.border))
                // A line opens only if it is a group and its key is in the set. Keys stay in the
                // set even after their line disappears from new data.
                val isOpen = g.isGroup && expanded.contains(g.key)
                CashSourceRow(
                    s = g.row,
                    groupCount = if (g.isGroup) g.children.size else 0,
                    isOpen = isOpen,
                    isChild = false,
                    onToggle = if (g.isGroup) {
                        { expanded = if (expanded.contains(g.key)) expanded - g.key else expanded + g.key }
                    } else null,
                )
                // The outer background paints the child tint across the full width. The padding
                // then insets the border-coloured stroke by 36dp, so the divider lines up with the
                // indented child text.
                if (isOpen) g.children.forEach { child ->
                    Box(Modifier.fillMaxWidth().height(1.dp)
                        .background(childRowTint())
                        .padding(start = 36.dp)
                        .background(p.border))
                    CashSourceRow(s = child, groupCount = 0, isOpen = false, isChild = true, onToggle = null)
                }
            }
        }
    }
}

/** Фон строк-точек внутри раскрытой группы. */
@Composable
private fun childRowTint(): Color = Theme.palette.background.copy(alpha = 0.6f)

@Composable
private fun CashSourceRow(
    s: CashDayDTO.Source, groupCount: Int, isOpen: Boolean, isChild: Boolean, onToggle: (() -> Unit)?,
) {
    val p = Theme.palette
    val n = dec(s.net)
    // The chevron animates between 0° and 90° when isOpen changes. It is read only when onToggle
    // is non-null.
    val chevAngle by animateFloatAsState(targetValue = if (isOpen) 90f else 0f, label = "cash-group-arrow")
    val base = Modifier.fillMaxWidth()
    val withTint = if (isChild) base.background(childRowTint()) else base
    // Only rows with a toggle are clickable. The accessibility click label switches between
    // collapsing and showing the contents, based on the current open state.
    val withClick = if (onToggle != null) withTint.clickable(
        onClickLabel = if (isOpen) "Свернуть" else "Показать, из чего сложилось",
        onClick = onToggle,
    ) else withTint
    Row(
        modifier = withClick.padding(start = if (isChild) 36.dp else 14.dp, end = 14.dp, top = 9.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onToggle != null) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                tint = p.accent, modifier = Modifier.size(20.dp).rotate(chevAngle))
            Spacer(Modifier.width(4.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (s.isCash) {
                    Icon(Icons.Default.AccountBalanceWallet, null, Modifier.size(13.dp), tint = p.accent)
                    Spacer(Modifier.width(4.dp))
                }
                // Weight with fill=false lets a long name shrink to make room for the count
                // suffix, without stretching a short name.
                Text(s.name, modifier = Modifier.weight(1f, fill = false), fontSize = 13.sp,
                    fontWeight = if (isChild) FontWeight.Normal else FontWeight.Medium,
                    color = if (isChild) p.inkSoft else p.ink,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The suffix appears only for more than one child. CashSourcesCard passes 0 for
                // non-groups and for children.
                if (groupCount > 1) Text(" (${groupCount})", fontSize = 11.sp, color = p.inkSoft)
            }
            Text(cashSubLine(s.income, s.refund, s.expense), fontSize = 11.sp, color = p.inkSoft)
        }
        Spacer(Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.End) {
            // The net is drawn in danger only when the parsed value is negative. Zero, positive
            // and unparseable values use ink.
            Text(moneyDisplay(s.net), fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                color = if (n.signum() < 0) p.danger else p.ink, maxLines = 1)
            Text(paymentsCountLabel(s.count), fontSize = 11.sp, color = p.inkSoft, maxLines = 1)
        }
    }
}
