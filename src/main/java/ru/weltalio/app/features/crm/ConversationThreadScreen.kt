/*
 * Shows one client conversation and lets the user answer with text or a photo, refresh it from its
 * channel, pin it, take or release it, create a team task and link a product. All screen state
 * lives in remembered holders inside this composable, and the helper functions are handed those
 * holders so their results and errors land back in the screen and recompose it. The first load
 * runs when conversationId changes, and later actions refresh through reloadConversation. Busy
 * flags keep buttons from firing twice while a request is running. Tapping a photo stores its
 * message id, which opens the lightbox drawn after the main column.
 */
package ru.weltalio.app.features.crm

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.PhotoLightbox
import ru.weltalio.app.ui.theme.Theme

/**
 * Переписка с клиентом: сообщения, ответ и фото, взять/освободить, обновить из канала,
 * закрепить, задача команде. [onChanged] — беседа изменилась для списка (закрепление).
 */
@Composable
fun ConversationThreadScreen(
    container: AppContainer,
    conversationId: Int,
    onBack: () -> Unit,
    onChanged: () -> Unit = {},
) {
    val p = Theme.palette
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means the conversation has not loaded yet; until it is set the screen shows only the
    // top bar and a loading or error state.
    val detail = remember { mutableStateOf<ConversationDetail?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    val isAssignBusy = remember { mutableStateOf(false) }
    val pinned = remember { mutableStateOf(false) }
    val pinBusy = remember { mutableStateOf(false) }
    val taskNotice = remember { mutableStateOf<String?>(null) }
    val photoFromMessage = remember { mutableStateOf<Int?>(null) }
    // Launches reloadConversation in the screen scope; it is passed to the pin and product-link
    // helpers so they can refresh the detail after a change.
    val reload: () -> Unit = { scope.launch { reloadConversation(container, conversationId, detail, errorMessage) } }

    // Runs again whenever conversationId changes.
    LaunchedEffect(conversationId) { loadConversation(container, conversationId, detail, errorMessage) }
    // Snapshot for this composition: the click lambdas below capture d, so they act on the detail
    // as it was when the screen last recomposed.
    val d = detail.value
    // Copies the server's pinned flag into the local one each time it changes, so an optimistic
    // toggle is replaced by the real value once a reload brings it.
    LaunchedEffect(d?.pinned) { d?.let { pinned.value = it.pinned } }

    // Picker callback ignores a cancelled pick (null uri) and a pick made before detail loaded.
    // isSending is set before the coroutine starts, so the photo and send buttons are disabled
    // until finally clears it.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null || d == null) return@rememberLauncherForActivityResult
        isSending.value = true
        scope.launch {
            try {
                // Reading the picked content is moved off the main thread; a null result means it
                // could not be read and only sets the error message.
                val file = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
                if (file == null) {
                    errorMessage.value = "Не удалось прочитать фото"
                } else {
                    CrmApi.sendPhoto(container.apiClient, d.id, file)
                    // Reloads after the upload so the new photo message appears in the list.
                    reloadConversation(container, d.id, detail, errorMessage)
                }
            } catch (e: Exception) {
                // Any failure in reading, uploading or reloading becomes a readable message shown
                // in the banner.
                errorMessage.value = e.humanized()
            } finally {
                isSending.value = false
            }
        }
    }

    Column(Modifier.fillMaxSize().imePadding()) {
        // Title falls back to the phone when the contact name is empty, and to "Диалог" before
        // detail loads; the action icons only appear once d is known.
        CrmTopBar(d?.contactName?.ifEmpty { d.contactPhone } ?: "Диалог", onBack) {
            if (d != null) {
                IconButton(onClick = {
                    scope.launch {
                        try {
                            // Asks the server to refresh the conversation from its channel, then
                            // reloads; an error from either call goes to the banner.
                            CrmApi.refresh(container.apiClient, d.id)
                            reloadConversation(container, d.id, detail, errorMessage)
                        } catch (e: Exception) {
                            errorMessage.value = e.humanized()
                        }
                    }
                }) { Icon(Icons.Filled.Refresh, "Обновить", tint = p.ink) }
                // Pinning is optimistic: the icon flips at once (pinned false, tap, want = true,
                // filled pin shown) and setConversationPinned sends the request; taps are ignored
                // while pinBusy is true.
                IconButton(onClick = {
                    if (!pinBusy.value) {
                        val want = !pinned.value
                        pinned.value = want
                        pinBusy.value = true
                        scope.launch { setConversationPinned(container, d, want, reload, onChanged, errorMessage, pinned, pinBusy) }
                    }
                }) {
                    Icon(
                        if (pinned.value) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                        if (pinned.value) "Открепить" else "Закрепить",
                        tint = if (pinned.value) p.accent else p.inkSoft,
                    )
                }
            }
        }
        // Before detail arrives, either the error state with a retry (which clears the error, then
        // reloads) or a spinner is shown; return@Column skips the rest of the column but keeps the
        // top bar.
        if (d == null) {
            val error = errorMessage.value
            if (error != null) ErrorState(error) { errorMessage.value = null; reload() } else LoadingBox()
            return@Column
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Empty parts are dropped before joining. Example: icon, phone, empty subject, product
            // "123" with empty name, no deal gives "icon · phone · Товар 123", since trim removes
            // the trailing space.
            val facts = listOf(
                CrmFormat.channelIcon(d.channel), d.contactPhone, d.subject,
                d.productNumber.takeIf { it.isNotEmpty() }?.let { "Товар $it ${d.productName}".trim() }.orEmpty(),
                d.dealNumber.takeIf { it.isNotEmpty() }?.let { "Сделка $it" }.orEmpty(),
            ).filter { it.isNotEmpty() }
            Text(facts.joinToString(" · "), color = p.inkSoft, fontSize = 13.sp)
            Text(
                if (d.assigneeName.isNotEmpty()) "Ведёт: ${d.assigneeName}" else "Никто не ведёт",
                color = p.inkSoft, fontSize = 13.sp,
            )
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
            // Label depends on whether an assignee is set; isAssignBusy disables the button until
            // reassignConversation finishes with the current detail.
            TextButton(
                enabled = !isAssignBusy.value,
                onClick = {
                    isAssignBusy.value = true
                    scope.launch { reassignConversation(d, container, d.id, detail, errorMessage, isAssignBusy) }
                },
            ) { Text(if (d.assignee != null) "Освободить" else "Взять себе", color = p.accent) }
            // Task creation has no busy flag; its success text goes to taskNotice and failures to
            // errorMessage.
            TextButton(onClick = { scope.launch { createConversationTask(container, d, taskNotice, errorMessage) } }) {
                Text("Задача команде", color = p.accent)
            }
            LinkProductButton(container, d, reload, errorMessage)
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            errorMessage.value?.let { ErrorBanner(it) }
            taskNotice.value?.let { Text(it, color = p.success, fontSize = 13.sp) }
        }
        val messages = d.messages
        val listState = rememberLazyListState()
        // Keyed on the message count, so it scrolls to the last message on first load and whenever
        // the count changes, but not when a message changes in place.
        LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
        // The row renderer is rebuilt only when the messages list changes by equality, and it
        // holds photoFromMessage so a photo tap can open the lightbox.
        val item = remember(messages) { ConversationThreadItem(messages, photoFromMessage) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // Rows are keyed from each message's id, so positions stay tied to messages across
            // reloads.
            items(
                messages.size,
                key = ConversationThreadItemKey({ it.id }, messages),
                contentType = ConversationThreadContentType(ConversationThreadNullKey, messages),
            ) { index -> with(item) { invoke(index) } }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled while any send is running; ImageOnly limits the system picker to images.
            IconButton(
                enabled = !isSending.value,
                onClick = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            ) { Icon(Icons.Filled.AddAPhoto, "Отправить фото", tint = p.accent) }
            OutlinedTextField(
                draft.value, { draft.value = it }, Modifier.weight(1f),
                placeholder = { Text("Ответ клиенту") }, maxLines = 4,
            )
            // Enabled only when nothing is sending and the draft has non-blank text; the trimmed
            // draft is sent, and the draft and isSending holders go to sendConversationReply.
            IconButton(
                enabled = !isSending.value && draft.value.isNotBlank(),
                onClick = {
                    isSending.value = true
                    scope.launch {
                        sendConversationReply(container, d.id, draft.value.trim(), draft, detail, errorMessage, isSending)
                    }
                },
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = p.accent) }
        }
    }

    // Only messages whose attachment resolves to a media URL are counted, so the index is within
    // that filtered list. Example: text A, photo B, photo C; tapping C gives urls [B, C] and
    // initialIndex 1.
    val openedPhoto = photoFromMessage.value
    if (d != null && openedPhoto != null) {
        val withPhoto = d.messages.filter { ApiConfig.mediaUrl(it.attachmentUrl) != null }
        PhotoLightbox(
            urls = withPhoto.mapNotNull { ApiConfig.mediaUrl(it.attachmentUrl) },
            initialIndex = withPhoto.indexOfFirst { it.id == openedPhoto },
            onDismiss = { photoFromMessage.value = null },
        )
    }
}
