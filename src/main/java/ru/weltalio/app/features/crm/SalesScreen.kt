/*
 * Sales hub switching between dialogs, calls and mail lists, with two PushPop layers for opened
 * threads: mail threads in the outer one, conversation threads in the inner one. Leaving either
 * thread, or a change reported from a conversation, bumps listTick, which the dialogs and mail
 * lists take as a reload key. The dialogs list fetches conversations and counters together,
 * debounces search and refetches on filter, pin or reload changes.
 */
package ru.weltalio.app.features.crm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.SegmentBar

/** Продажи: диалоги с клиентами (Авито, Telegram, почта) и звонки. */
@Composable
fun SalesScreen(container: AppContainer, onBack: () -> Unit) {
    // Keys match the SegmentBar below; any value other than dialogs or calls shows the mail list.
    var section by remember { mutableStateOf("dialogs") }
    var openId by remember { mutableStateOf<Int?>(null) }
    // openMail and openId are separate states, each driving its own PushPop layer.
    var openMail by remember { mutableStateOf<MailThread?>(null) }
    // Bumped when a pushed screen changed something the lists show.
    var listTick by remember { mutableIntStateOf(0) }
    PushPop(
        target = openMail,
        pushed = { MailThreadScreen(container, it) { openMail = null; listTick++ } },
        onPop = { openMail = null; listTick++ },
    ) {
        PushPop(
            target = openId,
            pushed = {
                ConversationThreadScreen(container, it, onBack = { openId = null; listTick++ }, onChanged = { listTick++ })
            },
            onPop = { openId = null; listTick++ },
        ) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CrmTopBar("Продажи", onBack)
                Column(Modifier.padding(horizontal = 16.dp)) {
                    SegmentBar(listOf("dialogs" to "Диалоги", "calls" to "Звонки", "mail" to "Почта"), section, { section = it })
                }
                when (section) {
                    // A mail dialog opens its mail thread, read and answered by mail as from «Почта».
                    "dialogs" -> DialogsList(container, listTick) {
                        // Example: a mail dialog with a thread key opens MailThread(id, threadKey,
                        // subject); a mail dialog with an empty thread key, like any other
                        // channel, opens the conversation thread by id.
                        if (it.channel == "mail" && it.threadKey.isNotEmpty()) openMail = MailThread(it.id, it.threadKey, subject = it.subject) else openId = it.id
                    }
                    "calls" -> CrmCallsList(container)
                    else -> MailThreadsList(container, listTick) { openMail = it }
                }
            }
        }
    }
}

/** Диалоги с фильтрами и их счётчиками, поиском и закреплением. */
@Composable
private fun DialogsList(container: AppContainer, reloadKey: Int, onOpen: (Conversation) -> Unit) {
    val scope = rememberCoroutineScope()
    // For each filter except all, exactly one of the four flags sent with the fetch is true; all
    // sends every flag as false.
    var filter by remember { mutableStateOf("all") }
    var search by remember { mutableStateOf("") }
    var counts by remember { mutableStateOf(CrmCounts()) }
    // Set after the first attempt, whether it failed or not, and never reset, so later reloads
    // keep the old list on screen instead of a spinner.
    var loaded by remember { mutableStateOf(false) }
    val itemsState = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val pinBusy = remember { mutableStateOf<Int?>(null) }
    // Passed to DialogsItemContent and used as an effect key, so any bump there refetches both the
    // list and the counts.
    val pinTick = remember { mutableIntStateOf(0) }

    // A new key cancels the running effect, so the 300 ms delay debounces typing: only a query
    // left unchanged for 300 ms is sent, while an empty search is fetched at once.
    LaunchedEffect(filter, search, reloadKey, pinTick.intValue) {
        if (search.isNotEmpty()) delay(300)
        try {
            val client = container.apiClient
            itemsState.value = CrmApi.conversations(
                client, filter == "unread", filter == "important", filter == "awaiting", filter == "mine", search,
            ).results
            // Counts are fetched after the list; if only this call fails, the new list stays, the
            // counts keep their old values and the banner shows.
            counts = CrmApi.counts(client)
            errorMessage.value = null
        } catch (e: Exception) {
            errorMessage.value = e.humanized()
        }
        loaded = true
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SegmentBar(
                listOf(
                    "all" to "Все ${counts.all}", "unread" to "Новые ${counts.unread}",
                    "important" to "Важные ${counts.important}", "awaiting" to "Ждут ${counts.awaiting}",
                    "mine" to "Мои ${counts.mine}",
                ),
                filter, { filter = it },
            )
            SearchField(search, { search = it }, "Имя, телефон, текст")
            errorMessage.value?.let { ErrorBanner(it) }
        }
        val list = itemsState.value
        when {
            // After a failed first load, the banner and the empty text show together.
            !loaded -> LoadingBox()
            list.isEmpty() -> EmptyState(text = "Диалогов нет")
            else -> {
                val item = DialogsItemContent(list, onOpen, scope, container, pinBusy, itemsState, pinTick, errorMessage)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        list.size,
                        key = DialogsKeyAt({ it.id }, list),
                        contentType = DialogsContentTypeAt(DialogsNullKey, list),
                    ) { index -> with(item) { invoke(index) } }
                }
            }
        }
    }
}
