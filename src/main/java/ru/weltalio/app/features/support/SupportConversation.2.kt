package ru.weltalio.app.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.weltalio.app.ui.components.dismissKeyboardOnScroll
import ru.weltalio.app.ui.theme.Theme

// ============================================================
// Экран диалога: шапка + пайплайн + таск + лента
// ============================================================

@Composable
private fun SupportThread(
    model: SupportModel,
    dto: SupportTicketDto,
    onAction: (String) -> Unit,
    modifier: Modifier,
) {
    val palette = Theme.palette
    val listState = rememberLazyListState()
    val messages = model.messages

    // Автоскролл к последнему сообщению при открытии и при новых сообщениях.
    LaunchedEffect(dto.id, dto.lastMessageId) {
        // The count includes the head, pipeline, task, older-button and error items, so the last
        // index is the newest message. With no messages, it falls on the last of those items
        // instead.
        val total = listState.layoutInfo.totalItemsCount
        if (total > 0) listState.animateScrollToItem(total - 1)
    }

    LazyColumn(
        modifier = modifier.fillMaxWidth().dismissKeyboardOnScroll(),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "head") { SupportHead(model, dto) }
        item(key = "pipeline") { SupportPipeline(dto) }
        if (dto.taskText.isNotEmpty()) {
            item(key = "task") { SupportTask(dto) }
        }
        // Кнопка «предыдущие сообщения» (пагинация наверх).
        if (model.hasOlder) {
            item(key = "older") {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Disabled while loading, so repeated taps cannot start a second loadOlder
                    // call.
                    SupportOutlineButton(
                        text = if (model.loadingOlder) "Загрузка…" else "Предыдущие сообщения",
                        enabled = !model.loadingOlder,
                        onClick = { model.loadOlder() },
                    )
                }
            }
        }
        // Shown whenever an error is present, even if hasOlder is false.
        model.olderError?.let { err ->
            item(key = "older-error") {
                olderErrorItem(err, palette)
            }
        }
        for (m in messages) {
            // The "m" prefix keeps message keys apart from the fixed keys. LazyColumn throws on
            // duplicate keys, so message ids must be unique.
            item(key = "m${m.id}") {
                SupportBubble(model.client, m, onAction)
            }
        }
    }
}
