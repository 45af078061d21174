/*
 * Composables that draw team-screen pieces from Theme.palette: a two-segment pill switch, a header
 * that puts the switch beside a serif title, a folder chip with active, dashed and plain looks and
 * a capped count badge, a centered empty state, and a task row whose due label comes from
 * taskDueInfo. None of them keeps its own state apart from animated colors. Selection and done
 * status come from the caller and change only when the caller passes new values back. Taps on the
 * switch, the chip and the task's check circle fire a haptic tick before their callback, but the
 * task row's own onClick does not.
 */
package ru.weltalio.app.features.team

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Shared team sub-views: the Чат/Задачи segmented switcher + its serif
 * header, the thread-folder chip, the accent-tinted empty state, and the
 * task row.
 */

// MARK: - Тумблер «Чат/Задачи»

@Composable
internal fun TeamTabSwitch(selected: Boolean, onSelect: (Boolean) -> Unit) {
    val p = Theme.palette
    val haptics = rememberHaptics()
    // RoundedCornerShape(50) means 50 percent corners, which makes a pill at any size; the same
    // shape is passed to clip, background and border so all three share one outline.
    val shape = RoundedCornerShape(50)
    Row(
        modifier = Modifier
            .clip(shape)
            .background(p.surface, shape)
            .border(1.dp, p.border, shape)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The list order is fixed (chat first), so a true value of selected means the chat segment
        // is active.
        for ((isChat, title) in listOf(true to "Чат", false to "Задачи")) {
            // Exactly one segment is active, because selected is compared against true for one and
            // false for the other.
            val active = isChat == selected
            // Both animations are called inside the loop without a key, so each segment keeps its
            // animation state only because the list has two fixed entries in a fixed order.
            val bg by animateColorAsState(
                if (active) p.accent else Color.Transparent,
                tween(180), label = "teamTabBg",
            )
            // The text color uses the same 180 ms tween as the background, so fill and label fade
            // together.
            val fg by animateColorAsState(
                if (active) p.onAccent else p.inkSoft,
                tween(180), label = "teamTabFg",
            )
            // The shape is clipped before the background and the clickable, which keeps the
            // pressed ripple inside the pill.
            Box(
                modifier = Modifier
                    .height(34.dp)
                    .clip(shape)
                    .background(bg, shape)
                    .clickable {
                        // A tap on the already active segment does nothing, with no haptic and no
                        // callback, so onSelect only ever receives a change.
                        if (!active) {
                            haptics.tap()
                            onSelect(isChat)
                        }
                    }
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(title, color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}

/** Заголовок корневого экрана: надстрочник, «Команда» serif/34 и
 *  тумблер. */
@Composable
internal fun TeamRootHeader(
    eyebrow: String?,
    selected: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    val p = Theme.palette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, start = 16.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // weight(1f) gives the title column whatever width the switch leaves after taking its
        // natural width, so a long eyebrow is ellipsized instead of squeezing the switch.
        Column(modifier = Modifier.weight(1f)) {
            if (eyebrow != null) {
                Text(
                    eyebrow.uppercase(),
                    color = p.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.2.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                "Команда",
                color = p.ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppFonts.serif,
                lineHeight = 40.sp,
            )
        }
        // With the row aligned to Bottom, this 4 dp bottom padding lifts the switch slightly above
        // the lower edge of the big title.
        Box(modifier = Modifier.padding(bottom = 4.dp), contentAlignment = Alignment.TopStart) {
            TeamTabSwitch(selected, onSelect)
        }
    }
}

// MARK: - Чип-папка нити

@Composable
internal fun TeamFolderChip(
    title: String,
    active: Boolean,
    system: ImageVector? = null,
    count: Int = 0,
    dashed: Boolean = false,
    onClick: () -> Unit,
) {
    val p = Theme.palette
    val haptics = rememberHaptics()
    val shape = RoundedCornerShape(50)
    // active is checked before dashed, so an active dashed chip looks exactly like any other
    // active chip: accent fill, onAccent text and no outline.
    val fg = when {
        active -> p.onAccent
        dashed -> p.inkSoft
        else -> p.ink
    }
    // The border color is copied into a local so the drawBehind lambda below draws with a plain
    // Color value.
    val border = p.border
    val bg = when {
        active -> p.accent
        dashed -> Color.Transparent
        else -> p.surface
    }
    Row(
        modifier = Modifier
            .height(36.dp)
            .clip(shape)
            .background(bg, shape)
            .then(
                when {
                    // An active chip gets no outline at all; its accent fill alone marks it.
                    active -> Modifier
                    // Пунктирная обводка-пилюля внутри границ чипа
                    dashed -> Modifier.drawBehind {
                        // A stroke is centered on its path, so the rectangle is inset by half the
                        // stroke width to keep the whole line inside the chip. At density 2, sw is
                        // 2 px, the rect starts at (1, 1) and is 2 px smaller on each axis. A
                        // radius of half the height rounds the ends fully, and the dashes are 4 dp
                        // on, 3 dp off.
                        val sw = 1.dp.toPx()
                        drawRoundRect(
                            color = border,
                            topLeft = Offset(sw / 2f, sw / 2f),
                            size = Size(size.width - sw, size.height - sw),
                            cornerRadius = CornerRadius(size.height / 2f),
                            style = Stroke(
                                width = sw,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                                ),
                            ),
                        )
                    }
                    else -> Modifier.border(1.dp, p.border, shape)
                },
            )
            .clickable {
                // Unlike the tab switch, the chip fires its haptic and onClick even when it is
                // already active.
                haptics.tap()
                onClick()
            }
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (system != null) {
            Icon(system, contentDescription = null, modifier = Modifier.size(14.dp), tint = fg)
        }
        Text(title, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        // A count of zero or below shows no badge.
        if (count > 0) {
            // The badge is capped at two digits: 99 shows as "99", and 100 or 150 show as "99+".
            val txt = if (count > 99) "99+" else count.toString()
            // The badge colors swap on an active chip, so the badge stays visible against the
            // accent fill.
            Text(
                txt,
                modifier = Modifier
                    .clip(shape)
                    .background(if (active) p.onAccent else p.accent)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = if (active) p.accent else p.onAccent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 13.sp,
            )
        }
    }
}

// MARK: - Пустое состояние

@Composable
internal fun TeamEmpty(icon: ImageVector, text: String) {
    val p = Theme.palette
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon sits in a 64 dp accent-tinted circle and is drawn at 26 dp in the full accent
        // color.
        Box(
            modifier = Modifier.size(64.dp).clip(CircleShape).background(p.accentTint),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = p.accent)
        }
        Text(text, color = p.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

// MARK: - Строка задачи

@Composable
private fun taskDueInfo(task: TeamTask): Pair<String, Color>? {
    val p = Theme.palette
    // With no dueAt, the function returns null and the row shows no date chip.
    val due = task.dueAt ?: return null
    // Only the first ten characters are parsed as an ISO date, so any time or zone part after the
    // date is dropped. A string that is shorter or malformed gives null instead of throwing, and
    // the chip is then left out.
    val date = runCatching { LocalDate.parse(due.take(10)) }.getOrNull() ?: return null
    // Today is read from the device clock and default zone, while the due date is the bare
    // calendar date from the string.
    val today = LocalDate.now()
    // "d MMM" with the Russian locale gives the day number followed by an abbreviated Russian
    // month name.
    val dateFmt = DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))
    // The order of the branches matters. A done task is checked first, so it never shows today,
    // tomorrow or overdue styling. Today is checked before the past-date test, so a task due today
    // is highlighted rather than marked overdue.
    return when {
        task.isDone -> date.format(dateFmt) to p.inkSoft
        date == today -> "Сегодня" to p.warning
        date == today.plusDays(1) -> "Завтра" to p.inkSoft
        date.isBefore(today) -> "Просрочено · ${date.format(dateFmt)}" to p.brick
        else -> date.format(dateFmt) to p.inkSoft
    }
}

/**
 * Row for one task: a check circle on the left, then the title, an optional two-line description,
 * and a meta line with due date, priority, in-progress badge and reference label.
 */
@Composable
internal fun TeamTaskRow(
    task: TeamTask,
    onClick: (() -> Unit)? = null,
    onToggle: (Boolean) -> Unit,
) {
    val p = Theme.palette
    val haptics = rememberHaptics()
    val due = taskDueInfo(task)
    // Only the exact values "high", "med" and "low" get a label and color; any other value shows
    // no priority marker.
    val priority = when (task.priority) {
        "high" -> "высокий" to p.brick
        "med" -> "средний" to p.warning
        "low" -> "низкий" to p.inkSoft
        else -> null
    }
    // The in-progress badge needs status "work" and an unfinished task, so completed tasks never
    // show it.
    val inProgress = task.status == "work" && !task.isDone
    // The whole row is clickable only when onClick is given, and that click fires no haptic.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Радио-галка: тап переключает done; состояние подсвечивается цветом
        Icon(
            if (task.isDone) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
            contentDescription = if (task.isDone) "Вернуть в работу" else "Отметить готовой",
            tint = if (task.isDone) p.success else p.inkSoft.copy(alpha = 0.6f),
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .clickable {
                    haptics.tap()
                    // The toggle sends the opposite of the current isDone and does not change
                    // anything itself. The icon flips only after the caller supplies an updated
                    // task. Taps on the circle are handled by this inner clickable, not by the
                    // row's onClick.
                    onToggle(!task.isDone)
                },
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A done task's title turns soft ink and gets a strikethrough, matching its green
            // check.
            Text(
                task.title,
                color = if (task.isDone) p.inkSoft else p.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                textDecoration = if (task.isDone) TextDecoration.LineThrough else null,
                lineHeight = 22.sp,
            )
            // An empty description adds no line at all. A long one is cut to two lines with an
            // ellipsis.
            if (task.description.isNotEmpty()) {
                Text(
                    task.description,
                    color = p.inkSoft,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The meta row appears only when at least one of its parts exists, so a task with none
            // of them adds no empty 2 dp gap.
            if (due != null || priority != null || inProgress || task.refLabel.isNotEmpty()) {
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (due != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The calendar icon takes the same color as the due label, so an
                            // overdue or today date tints both.
                            Icon(
                                Icons.Default.CalendarToday, contentDescription = null,
                                modifier = Modifier.size(13.dp), tint = due.second,
                            )
                            Text(
                                due.first, color = due.second, fontSize = 12.sp,
                                fontWeight = FontWeight.Medium, maxLines = 1,
                            )
                        }
                    }
                    if (priority != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A 7 dp dot in the priority color sits before the priority word.
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(priority.second),
                            )
                            Text(priority.first, color = priority.second, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    if (inProgress) {
                        Text(
                            "в работе",
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(p.accentTint)
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            color = p.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 15.sp,
                        )
                    }
                    if (task.refLabel.isNotEmpty()) {
                        // weight(1f, fill = false) lets the reference label use only the width
                        // left after the other badges and shrink below its natural size. A long
                        // label is ellipsized rather than pushing the date or priority out of the
                        // row.
                        Row(
                            modifier = Modifier.weight(1f, fill = false),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.AutoMirrored.Outlined.Chat, contentDescription = null,
                                modifier = Modifier.size(13.dp), tint = p.accent,
                            )
                            Text(
                                task.refLabel,
                                color = p.accent,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
