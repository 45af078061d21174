/*
 * Mail channel of the inbox: a searchable list of threads and a single-thread screen with a reply
 * box. The list refetches when the query or the caller's reloadKey changes; the thread screen
 * refetches on its threadKey or on tick, which it bumps after a successful reply. Both keep the
 * last loaded data on screen and show failures in a banner above it.
 */
package ru.weltalio.app.features.crm

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/** Почтовый канал входящих: треды писем с поиском; тап открывает тред. */
@Composable
internal fun MailThreadsList(container: AppContainer, reloadKey: Int, onOpen: (MailThread) -> Unit) {
    val p = Theme.palette
    var query by remember { mutableStateOf("") }
    var threads by remember { mutableStateOf<List<MailThread>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Key changes restart the effect, so the 300 ms delay lets typing settle before a search
    // request; an empty query loads at once, and reloadKey lets the caller force a reload.
    LaunchedEffect(query, reloadKey) {
        if (query.isNotEmpty()) delay(300)
        try {
            threads = CrmApi.mailThreads(container.apiClient, query)
            // error is cleared only on success; a failed request keeps the previous list visible.
            error = null
        } catch (e: Exception) {
            error = e.humanized()
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            SearchField(query, { query = it }, "Тема, отправитель")
            error?.let { ErrorBanner(it) }
        }
        val list = threads
        when {
            // With no list and an error, only the banner is shown.
            list == null -> if (error == null) LoadingBox()
            list.isEmpty() -> EmptyState(text = "Писем нет")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Threads are keyed by id; the sender falls back to the address, and unread > 0
                // makes the name bold and adds a badge with the count.
                items(list, key = { it.id }) { t ->
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).glassCard()
                            .clickable { onOpen(t) }.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                t.fromName.ifEmpty { t.fromAddr }, Modifier.weight(1f), color = p.ink, fontSize = 15.sp,
                                fontWeight = if (t.unread > 0) FontWeight.Bold else FontWeight.SemiBold, maxLines = 1,
                            )
                            if (t.unread > 0) StatusBadge("${t.unread}", p.accent)
                            Text(CrmFormat.time(t.ts), color = p.inkSoft, fontSize = 12.sp)
                        }
                        Text(t.subject, color = p.ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(t.snippet, color = p.inkSoft, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/** Тред писем: сообщения по порядку и ответ в тред. */
@Composable
internal fun MailThreadScreen(container: AppContainer, thread: MailThread, onBack: () -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    var messages by remember { mutableStateOf<List<MailMessage>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var body by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) }
    // A failed load sets error and leaves the previous messages in place.
    LaunchedEffect(thread.threadKey, tick) {
        try {
            messages = CrmApi.mailMessages(container.apiClient, thread.threadKey)
        } catch (e: Exception) {
            error = e.humanized()
        }
    }
    Column(Modifier.fillMaxSize().imePadding()) {
        CrmTopBar(thread.subject.ifEmpty { thread.fromAddr }, onBack)
        error?.let { Column(Modifier.padding(horizontal = 16.dp)) { ErrorBanner(it) } }
        val list = messages
        if (list == null) {
            // The loading box takes the weighted space so the reply row stays at the bottom.
            if (error == null) LoadingBox(Modifier.weight(1f).fillMaxWidth())
        } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // Outgoing mail gets a wide start inset (48 dp start, 16 dp end) and incoming the
                // reverse, which places them on opposite sides.
                items(list, key = { it.id }) { m ->
                    Column(
                        Modifier.fillMaxWidth()
                            .padding(start = if (m.isOut) 48.dp else 16.dp, end = if (m.isOut) 16.dp else 48.dp, top = 4.dp, bottom = 4.dp)
                            .glassCard().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Header line: sender name or address, recipient, then formatted time.
                        Text(
                            "${m.fromName.ifEmpty { m.fromAddr }} → ${m.toAddr} · ${CrmFormat.time(m.ts)}",
                            color = p.inkSoft, fontSize = 11.sp,
                        )
                        Text(m.body, color = p.ink, fontSize = 14.sp)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(body, { body = it }, Modifier.weight(1f), placeholder = { Text("Ответ письмом") }, maxLines = 6)
            // Enabled only when not sending and the body is non-blank. On success the input and
            // error are cleared and tick++ reloads the thread; finally re-enables the button
            // either way.
            IconButton(
                enabled = !sending && body.isNotBlank(),
                onClick = {
                    sending = true
                    scope.launch {
                        try {
                            CrmApi.replyMail(container.apiClient, thread.threadKey, body.trim())
                            body = ""
                            error = null
                            tick++
                        } catch (e: Exception) {
                            error = e.humanized()
                        } finally {
                            sending = false
                        }
                    }
                },
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить письмо", tint = p.accent) }
        }
    }
}
