/*
 * Shows one team task in a full-screen dialog: its title, status chip, description, a block of
 * facts, link buttons, and a button that toggles whether the task is done. Three remembered values
 * (dealId, conversationId, showDiscussion) choose which nested overlay covers the task page. The
 * overlays are stacked in one Box in a fixed order, and the dismiss handler closes them in reverse
 * of that order. Marking the task done and reporting deal edits are passed to the caller through
 * onToggleDone and onChanged, so the dialog only shows the task it is given. Private helpers draw
 * the rows and buttons and turn raw status, priority and date strings into Russian text.
 */
package ru.weltalio.app.features.team

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.crm.ConversationThreadScreen
import ru.weltalio.app.features.deals.DealDetailScreen
import ru.weltalio.app.features.products.RoundBarButton
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/** Диалог деталей задачи. */
@Composable
fun TeamTaskDetailDialog(
    container: AppContainer,
    task: TeamTask,
    onDismiss: () -> Unit,
    onToggleDone: () -> Unit,
    onChanged: () -> Unit,
) {
    val palette = Theme.palette
    val haptics = rememberHaptics()
    // Collected as Compose state, so the dialog recomposes and the link buttons appear or
    // disappear when the granted permissions change.
    val granted by container.authStore.granted.collectAsState()
    // Either the view permission or the manage permission is enough to show the deal link.
    val canOpenDeal = "deal.view" in granted || "deal.manage" in granted
    // Keyed on granted, so the can() check runs again whenever the permission set changes rather
    // than being cached for the dialog's lifetime.
    val canSales = remember(granted) { container.authStore.can("crm.sales") }

    // вложенные оверлеи: сделка, чат, обсуждение.
    var dealId by remember { mutableStateOf<Int?>(null) }
    var conversationId by remember { mutableStateOf<Int?>(null) }
    var showDiscussion by remember { mutableStateOf(false) }

    Dialog(
        onDismissRequest = {
            when {
                // Closes the topmost overlay first, matching the draw order below. For example,
                // after opening a chat from the discussion, the first back press closes the chat,
                // the second closes the discussion, and the third dismisses the dialog.
                conversationId != null -> conversationId = null
                dealId != null -> dealId = null
                showDiscussion -> showDiscussion = false
                else -> onDismiss()
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Children of this Box paint in order. Each overlay after the task page has an opaque
        // background and full size, so it hides everything drawn before it, including this page's
        // top bar.
        Box(Modifier.fillMaxSize().background(palette.background)) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                // The back arrow here dismisses the whole dialog directly. It can only be reached
                // when no overlay covers the page.
                TopBar(title = "Задача", onBack = onDismiss)

                // weight(1f) gives the scrolling content whatever height is left below the top
                // bar.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Lets the user select and copy the title; the description below is
                        // wrapped the same way.
                        SelectionContainer {
                            Text(
                                text = task.title,
                                color = if (task.isDone) palette.inkSoft else palette.ink,
                                fontSize = 22.sp, fontWeight = FontWeight.Bold,
                                fontFamily = AppFonts.serif,
                                textDecoration = if (task.isDone) TextDecoration.LineThrough else null,
                                lineHeight = 28.sp,
                            )
                        }
                        // The chip uses one colour at full strength for its text and at 12% alpha
                        // for its background, green-like success when done and accent otherwise.
                        val sc = if (task.isDone) palette.success else palette.accent
                        Text(
                            text = statusText(task.status),
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .background(sc.copy(alpha = 0.12f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            color = sc, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }

                    // The description card is left out entirely when the description is empty.
                    if (task.description.isNotEmpty()) {
                        SelectionContainer {
                            Text(
                                text = task.description,
                                modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp),
                                color = palette.ink, fontSize = 16.sp, lineHeight = 22.sp,
                            )
                        }
                    }

                    // блок фактов (факты слева, значения справа).
                    Column(
                        modifier = Modifier.fillMaxWidth().glassCard(),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // A null assignee means the task belongs to everyone. A set assignee with
                        // a blank or missing name shows a dash.
                        FactRow(
                            "Исполнитель",
                            if (task.assignee == null) "Общие" else task.assigneeName.orDash(),
                        )
                        FactRow("Приоритет", priorityText(task.priority))
                        FactRow("Срок", dueText(task.dueAt))
                        FactRow("Создал", task.createdByName.orDash())
                        // The source row is shown only when there is a reference label.
                        if (task.refLabel.isNotEmpty()) FactRow("Откуда", task.refLabel)
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Needs both a linked deal and deal permission. The label uses the deal
                        // number when it is not blank and falls back to the id; for example,
                        // refDeal 42 with a blank number gives "Открыть сделку #42".
                        task.refDeal?.let { did ->
                            if (canOpenDeal) {
                                LinkButton(
                                    icon = Icons.Default.Link,
                                    text = "Открыть сделку ${task.refDealNumber?.takeIf { it.isNotBlank() } ?: "#$did"}",
                                    onClick = { dealId = did },
                                )
                            }
                        }
                        // The chat link needs a linked conversation and the crm.sales permission.
                        task.refConversation?.let { cid ->
                            if (canSales) {
                                LinkButton(
                                    icon = Icons.AutoMirrored.Outlined.Chat,
                                    text = "Открыть чат",
                                    onClick = { conversationId = cid },
                                )
                            }
                        }
                        // A missing comment count counts as zero. The count is appended only when
                        // positive, so 3 gives "Обсуждение задачи · 3".
                        val comments = task.comments ?: 0
                        LinkButton(
                            icon = Icons.Default.Forum,
                            text = if (comments > 0) "Обсуждение задачи · $comments" else "Обсуждение задачи",
                            onClick = { showDiscussion = true },
                        )
                    }

                    // The haptic tap fires before the caller's callback. The icon and label come
                    // from the task passed in, so they change only after the caller supplies an
                    // updated task.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp))
                            .background(palette.accent)
                            .clickable { haptics.tap(); onToggleDone() },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        Icon(
                            imageVector = if (task.isDone) Icons.AutoMirrored.Filled.Undo else Icons.Default.CheckCircle,
                            contentDescription = null, modifier = Modifier.size(18.dp), tint = palette.onAccent,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (task.isDone) "Вернуть в работу" else "Отметить готовой",
                            color = palette.onAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            // обсуждение задачи (чат-канал).
            if (showDiscussion) {
                // The discussion overlay is drawn first of the three, so a deal or chat opened
                // from it paints above it.
                Box(Modifier.fillMaxSize().background(palette.background)) {
                    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                        TopBar(title = "Обсуждение задачи") { showDiscussion = false }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(palette.border))
                        Box(Modifier.weight(1f)) {
                            // The chat link is offered only with sales permission. Choosing it
                            // sets conversationId, which draws the conversation overlay on top of
                            // this discussion.
                            TeamChatView(
                                container = container,
                                channelId = task.discussionChannel,
                                name = "Обсуждение задачи",
                                messageKind = null,
                                onOpenConversation = if (canSales) { id -> conversationId = id } else null,
                            )
                        }
                    }
                }
            }

            // Deal edits are forwarded to onChanged so the caller can reload. Going back only
            // clears dealId and returns to the task page.
            dealId?.let { did ->
                Box(
                    Modifier.fillMaxSize().background(palette.background)
                        .statusBarsPadding().navigationBarsPadding(),
                ) {
                    DealDetailScreen(
                        container = container, dealId = did,
                        onDealChanged = onChanged,
                        onBack = { dealId = null },
                    )
                }
            }
            // Drawn last, so the conversation always sits on top of the other overlays.
            conversationId?.let { cid ->
                Box(
                    Modifier.fillMaxSize().background(palette.background)
                        .statusBarsPadding().navigationBarsPadding(),
                ) {
                    ConversationThreadScreen(
                        container = container, conversationId = cid,
                        onBack = { conversationId = null },
                    )
                }
            }
        }
    }
}

/**
 * The back button is pinned to the start edge. The title is centred, with 56dp of side padding so
 * a long title does not run under the button, and it is cut to one line with an ellipsis.
 */
@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
    val palette = Theme.palette
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Box(Modifier.align(Alignment.CenterStart)) {
            RoundBarButton(Icons.AutoMirrored.Filled.ArrowBack, "Назад", onBack)
        }
        Text(
            title,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 56.dp),
            color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

/** строка факта: подпись слева, значение справа. */
@Composable
private fun FactRow(label: String, value: String) {
    // The label keeps its natural width, while the value takes the remaining width, is
    // right-aligned and may wrap onto several lines.
    val palette = Theme.palette
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = palette.inkSoft, fontSize = 15.sp)
        Text(
            value, modifier = Modifier.weight(1f), color = palette.ink,
            fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.End,
        )
    }
}

/**
 * The row is clipped before the click modifier, so the press ripple stays inside the rounded
 * shape. The text is limited to one line so every button keeps its fixed 48dp height.
 */
@Composable
private fun LinkButton(icon: ImageVector, text: String, onClick: () -> Unit) {
    val palette = Theme.palette
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp).clip(shape)
            .background(palette.surface, shape)
            .border(1.dp, palette.border, shape)
            .clickable(onClick = onClick).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = palette.accent)
        Text(
            text, modifier = Modifier.weight(1f), color = palette.ink, fontSize = 15.sp,
            fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        Icon(
            Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp),
            tint = palette.inkSoft.copy(alpha = 0.7f),
        )
    }
}

/**
 * Returns "—" for null, empty or whitespace-only input and the trimmed text otherwise, so "  ops
 * " becomes "ops".
 */
private fun String?.orDash(): String = this?.trim()?.takeIf { it.isNotEmpty() } ?: "—"

// текст статуса задачи.
private fun statusText(status: String): String = when (status) {
    "work" -> "В работе"
    "done" -> "Готово"
    "in_progress" -> "В работе"
    else -> "В планах"
}

// текст приоритета.
private fun priorityText(priority: String): String = when (priority) {
    "low" -> "Низкий"
    "med" -> "Средний"
    "high" -> "Высокий"
    else -> "—"
}

// русская дата срока (день месяц год); "—" если пусто или дату не разобрать.
private fun dueText(raw: String?): String {
    // A missing due date shows as a dash.
    if (raw == null) return "—"
    // Only the first ten characters, the ISO year-month-day part, are parsed, so a value that also
    // carries a time still works. A value that fails to parse gives a dash instead of throwing.
    val date = runCatching { LocalDate.parse(raw.take(10)) }.getOrNull() ?: return "—"
    // The formatter is built on each call and prints the day without padding, the full Russian
    // month name and a four-digit year.
    val fmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))
    return date.format(fmt)
}
