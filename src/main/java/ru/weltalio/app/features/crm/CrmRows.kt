/*
 * Stateless building blocks for the CRM screens: a top bar, an inbox conversation row, a message
 * bubble and a call row. Each takes data and callbacks, holds no state and takes colors from
 * Theme.palette. Missing text is handled by chains of empty-string fallbacks, such as contact name
 * then phone, and by dropping empty parts before joining with " · ".
 */
package ru.weltalio.app.features.crm

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/** Шапка экранов CRM: «назад», заголовок и действия справа. */
@Composable
internal fun CrmTopBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    val p = Theme.palette
    // The title takes weight 1, which pushes the actions slot to the right edge and lets a long
    // title end in an ellipsis.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = p.ink) }
        Text(
            title, Modifier.weight(1f), color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

/** Строка диалога во входящих: канал, контакт, последнее сообщение, метки и кнопка закрепления. */
@Composable
fun ConversationRow(convo: Conversation, onClick: () -> Unit, onPinClick: () -> Unit) {
    val p = Theme.palette
    // The whole card opens the conversation; the pin IconButton at the end handles its own tap
    // separately.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).glassCard()
            .clickable(onClick = onClick).padding(start = 12.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(CrmFormat.channelIcon(convo.channel), fontSize = 18.sp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Falls back to the phone when the name is empty and turns bold for unread
                // conversations.
                Text(
                    convo.contactName.ifEmpty { convo.contactPhone }, Modifier.weight(1f), color = p.ink,
                    fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = if (convo.unread) FontWeight.Bold else FontWeight.SemiBold,
                )
                Text(CrmFormat.time(convo.lastAt), color = p.inkSoft, fontSize = 12.sp)
            }
            // Uses the linked listing's title when it is non-empty, otherwise the conversation
            // subject; the line is hidden if both are empty.
            val subject = convo.listing?.title?.takeIf { it.isNotEmpty() } ?: convo.subject
            if (subject.isNotEmpty()) {
                Text(subject, color = p.inkSoft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(
                convo.lastText, color = if (convo.unread) p.ink else p.inkSoft, fontSize = 13.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Badges show in a fixed order; the category badge appears only when categoryLabel
            // returns non-null, and the assignee badge only when a name is set.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (convo.unread) StatusBadge("Новое", p.accent)
                if (convo.important) StatusBadge("Важное", p.danger)
                if (convo.awaiting) StatusBadge("Ждёт ответа", p.warning)
                CrmFormat.categoryLabel(convo.category)?.let { StatusBadge(it, p.brick) }
                if (convo.assigneeName.isNotEmpty()) StatusBadge(convo.assigneeName, p.success)
            }
        }
        IconButton(onClick = onPinClick) {
            Icon(
                if (convo.pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                if (convo.pinned) "Открепить" else "Закрепить",
                tint = if (convo.pinned) p.accent else p.inkSoft,
            )
        }
    }
}

/** Пузырь сообщения: исходящие справа в тоне accent, входящие слева; фото открывается тапом. */
@Composable
fun MessageBubble(message: CrmMessage, onOpenPhoto: () -> Unit) {
    val p = Theme.palette
    // Outgoing bubbles are aligned to the end and incoming ones to the start; each bubble is at
    // most 300 dp wide.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        contentAlignment = if (message.isOut) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
                .background(if (message.isOut) p.accentTint else p.surface).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (message.authorName.isNotEmpty()) {
                Text(message.authorName, color = p.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
            // A null URL means there is no image to show.
            val photo = ApiConfig.mediaUrl(message.attachmentUrl)
            // A deleted message hides both its photo and its text, but the author and the marks
            // line still show.
            if (message.deleted) {
                Text("Сообщение удалено", color = p.inkSoft, fontSize = 14.sp)
            } else {
                if (photo != null) {
                    AsyncImage(
                        model = photo, contentDescription = "Фото",
                        modifier = Modifier.size(200.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onOpenPhoto),
                        contentScale = ContentScale.Crop,
                    )
                }
                if (message.text.isNotEmpty()) Text(message.text, color = p.ink, fontSize = 15.sp)
            }
            // Flags and time are joined after dropping nulls and empty strings. Example: auto, not
            // edited, time "12:30" gives "авто · 12:30".
            val marks = listOfNotNull(
                "авто".takeIf { message.auto }, "изменено".takeIf { message.edited }, CrmFormat.time(message.ts),
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            Text(marks, color = p.inkSoft, fontSize = 11.sp, textAlign = TextAlign.End, modifier = Modifier.align(Alignment.End))
        }
    }
}

/** Строка звонка: направление, контакт, деталь, время, длительность и кнопка записи. */
@Composable
fun CallRow(call: CrmCall, state: CallRecordPlayer.State?, onPlay: () -> Unit) {
    val p = Theme.palette
    // Missed calls and unanswered outgoing calls are drawn in the danger color.
    val tone = if (call.isMissed || call.isUnansweredOutgoing) p.danger else p.ink
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).glassCard()
            .padding(start = 12.dp, top = 10.dp, bottom = 10.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses the accent color until the call is seen.
        Box(Modifier.size(8.dp).background(if (call.seen) p.surface else p.accent, CircleShape))
        Text(if (call.isOutgoing) "↗" else "↙", color = tone, fontSize = 18.sp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Name chain: contact name, then the directory client's name, then the buyer phone.
            val who = call.contactName.ifEmpty { call.client?.name.orEmpty() }.ifEmpty { call.buyerPhone }
            Text(
                who, color = tone, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (call.seen) FontWeight.Medium else FontWeight.Bold,
            )
            // Part number, name and car are joined without empty parts. If there is no part or all
            // three are empty, the conversation subject is used; for example, part "A1" with an
            // empty name and car "Lada" gives "A1 · Lada".
            val about = call.part?.let { listOf(it.number, it.name, it.car).filter(String::isNotEmpty).joinToString(" · ") }
                ?.takeIf { it.isNotEmpty() } ?: call.conversationSubject
            if (about.isNotEmpty()) {
                Text(about, color = p.inkSoft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Missed calls take priority over unanswered outgoing ones; otherwise the talk
            // duration is shown.
            val status = when {
                call.isMissed -> "Пропущенный"
                call.isUnansweredOutgoing -> "Без ответа"
                else -> CrmFormat.duration(call.talkDuration)
            }
            // Time, status and PBX line name are joined, skipping empty values.
            Text(
                listOf(CrmFormat.time(call.callTime), status, call.pbxLineName).filter(String::isNotEmpty).joinToString(" · "),
                color = p.inkSoft, fontSize = 12.sp,
            )
        }
        // The button appears only when a recording exists; a null state means idle, shown as a
        // play icon.
        if (call.hasRecord) {
            IconButton(onClick = onPlay) {
                when (state) {
                    CallRecordPlayer.State.PLAYING -> Icon(Icons.Filled.Stop, "Остановить запись", tint = p.accent)
                    CallRecordPlayer.State.LOADING -> Icon(Icons.Filled.HourglassTop, "Запись загружается", tint = p.inkSoft)
                    CallRecordPlayer.State.FAILED -> Icon(Icons.Filled.ErrorOutline, "Запись не воспроизвелась", tint = p.danger)
                    null -> Icon(Icons.Filled.PlayArrow, "Слушать запись", tint = p.accent)
                }
            }
        }
    }
}
