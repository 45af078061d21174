package ru.weltalio.app.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.profile.SettingsTopBar
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.RefreshableBox
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Мои обращения в поддержку: фильтр по статусу со счётчиками, поиск, «только непрочитанные»,
 * страницы по [SupportApi.PAGE_SIZE], обновление жестом и опрос каждые 10 с. Поверх списка
 * открываются переписка и новое обращение.
 */
@Composable
fun SupportScreen(container: AppContainer, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val model = remember { SupportModel(container.apiClient, scope) }
    var creating by remember { mutableStateOf(false) }
    // Polls the list every 10 s and the open ticket every 6 s while the screen is shown.
    LaunchedEffect(model) { runSupportJobs(model) }
    // The search applies itself once typing pauses.
    LaunchedEffect(model.searchInput) {
        if (model.searchInput.trim() == model.searchTerm) return@LaunchedEffect
        delay(400)
        model.applySearch()
    }
    PushPop(
        if (creating) Unit else null,
        pushed = { SupportNewTicketScreen(model, onCancel = { creating = false }, onCreated = { creating = false }) },
        onPop = { creating = false },
    ) {
        PushPop(
            model.selectedId,
            pushed = { SupportConversationScreen(model, onBack = { model.select(null) }) },
            onPop = { model.select(null) },
        ) {
            SupportList(model, onBack, onNew = { creating = true })
        }
    }
}

@Composable
private fun SupportList(model: SupportModel, onBack: () -> Unit, onNew: () -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val list = model.list
    Column(Modifier.fillMaxSize().background(p.background)) {
        SettingsTopBar("Поддержка", onBack)
        Column(
            Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PrimaryButton("Новое обращение", icon = Icons.Default.Add, onClick = onNew)
            SearchField(model.searchInput, { model.searchInput = it }, "Поиск по обращениям")
            Row(
                Modifier.fillMaxWidth().toggleable(model.unreadOnly) { model.setUnread(it) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val unread = list?.unreadCount ?: 0
                Text(
                    if (unread > 0) "Только непрочитанные · $unread" else "Только непрочитанные",
                    color = p.ink, fontSize = 14.sp, modifier = Modifier.weight(1f),
                )
                Switch(checked = model.unreadOnly, onCheckedChange = null)
            }
        }
        val counts = list?.statusCounts.orEmpty()
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val filters = listOf("" to "Все") + SupportStatus.all
            items(filters, key = { it.first }) { (key, label) ->
                val count = if (key.isEmpty()) counts.values.sum() else counts[key] ?: 0
                FilterChip("$label · $count", model.filter == key) { model.chooseFilter(key) }
            }
        }
        RefreshableBox(
            refreshing = model.refreshing,
            onRefresh = { scope.launch { loadSupportQueue(model) } },
            modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp),
        ) {
            when {
                model.listError != null && list == null ->
                    ErrorState(model.listError ?: "") { scope.launch { reloadSupportQueue(model) } }
                list == null -> LoadingBox()
                list.results.isEmpty() -> EmptyState(
                    Icons.Default.SupportAgent,
                    if (model.hasConditions) "Ничего не найдено" else "Обращений пока нет",
                    Modifier.fillMaxWidth(),
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    // Another filter, search or page starts from the top.
                    state = remember(model.filter, model.searchTerm, model.unreadOnly, model.offset) { LazyListState() },
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(list.results) { ticket ->
                        SupportTicketRow(ticket) { model.select(ticket.id) }
                    }
                }
            }
        }
        if (list != null && list.count > SupportApi.PAGE_SIZE) SupportPager(model, list.count)
    }
}

@Composable
private fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val p = Theme.palette
    Text(
        text,
        color = if (selected) p.onAccent else p.ink,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .background(if (selected) p.accent else p.accentTint, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

@Composable
private fun SupportTicketRow(ticket: SupportTicketDto, onClick: () -> Unit) {
    val p = Theme.palette
    Column(
        Modifier
            .fillMaxWidth()
            .background(p.surface, RoundedCornerShape(12.dp))
            .border(1.dp, p.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SupportStatusBadge(ticket.status)
            Text(
                "№${ticket.number} · ${SupportCategory.label(ticket.category)}",
                color = p.inkSoft, fontSize = 12.sp, modifier = Modifier.weight(1f),
            )
            if (ticket.unread) Box(Modifier.size(8.dp).background(p.accent, CircleShape))
        }
        Text(
            ticket.title, color = p.ink, fontSize = 15.sp,
            fontWeight = if (ticket.unread) FontWeight.Bold else FontWeight.Medium,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        Text(
            listOf(ticket.companyName, SupportFormat.time(ticket.updatedAt)).filter { it.isNotEmpty() }.joinToString(" · "),
            color = p.inkSoft, fontSize = 12.sp,
        )
    }
}

@Composable
private fun SupportPager(model: SupportModel, count: Int) {
    val p = Theme.palette
    val last = minOf(model.offset + SupportApi.PAGE_SIZE, count)
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { model.page(-1) }, enabled = model.offset > 0) { Text("Назад") }
        Text(
            "${model.offset + 1}–$last из $count", color = p.inkSoft, fontSize = 13.sp,
            textAlign = TextAlign.Center, modifier = Modifier.weight(1f),
        )
        TextButton(onClick = { model.page(1) }, enabled = last < count) { Text("Дальше") }
    }
}

/** Контурная кнопка-пилюля в цвете accent. */
@Composable
fun SupportOutlineButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    val p = Theme.palette
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(50),
        border = ButtonDefaults.outlinedButtonBorder(enabled).copy(brush = androidx.compose.ui.graphics.SolidColor(p.accent)),
    ) {
        Text(text, color = if (enabled) p.accent else p.inkSoft, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Ошибка над композером, закрывается крестиком. */
@Composable
fun SupportErrorBanner(message: String, onDismiss: () -> Unit) {
    Box(Modifier.fillMaxWidth()) {
        ErrorBanner(message)
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterEnd)) {
            Icon(Icons.Default.Close, "Скрыть", tint = Theme.palette.danger)
        }
    }
}

/** Статус обращения: «Готово» зелёным, «Ждём компанию» янтарным, остальные — accent. */
@Composable
fun SupportStatusBadge(status: String) {
    val p = Theme.palette
    val color = when (status) {
        "resolved" -> p.success
        "waiting_company" -> p.warning
        else -> p.accent
    }
    StatusBadge(SupportStatus.label(status), color)
}

/** Строка ошибки подгрузки старых сообщений. */
@Composable
fun olderErrorItem(message: String, palette: ThemePalette) {
    Text(message, color = palette.danger, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
}
