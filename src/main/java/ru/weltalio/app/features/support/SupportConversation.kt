/*
 * Shows a support ticket's conversation and the form for creating a new ticket, using Compose
 * state read from SupportModel. SupportConversationScreen chooses between an error panel, a
 * loading text and the thread, based on model.detail and model.detailError. The thread is a
 * LazyColumn with the header, status pipeline, task card, older-message paging and message
 * bubbles, and a composer footer sits below it. A message attachment is downloaded into the cache
 * dir and then either shown in the lightbox (images opened with "Открыть") or handed to the system
 * chooser. The composer and the new-ticket form each fill a SupportFilesState through
 * rememberSupportPickers. Sending and creating run in coroutines that receive the MutableState
 * holders themselves rather than their current values.
 */
package ru.weltalio.app.features.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.photoPickLimit
import ru.weltalio.app.features.profile.SettingsTopBar
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.components.AttachMenuItem
import ru.weltalio.app.ui.components.ComposerAttachButton
import ru.weltalio.app.ui.components.ComposerAttachPopup
import ru.weltalio.app.ui.components.PhotoLightbox
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.dismissKeyboardOnScroll
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.ThemePalette

/** Экран переписки по обращению. */
@Composable
fun SupportConversationScreen(model: SupportModel, onBack: () -> Unit) {
    val p = Theme.palette
    // selectedId is used here only for the title fallback while the ticket detail has not arrived
    // yet.
    val ticket = model.selectedId
    val detail = model.detail
    // Non-null while the lightbox is open. An attachment's "Открыть" action in the thread sets it,
    // and dismissing the lightbox clears it.
    var lightboxUrl by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(p.background).imePadding()) {
        // Title fallback chain: a loaded detail with number 42 gives "№42"; no detail but
        // selectedId 17 gives "№17"; neither gives "Обращение".
        SettingsTopBar(detail?.let { "№${it.number}" } ?: ticket?.let { "№$it" } ?: "Обращение", onBack = onBack)
        // The error panel appears only when there is no detail at all. If a detail is already
        // loaded and detailError is also set, the thread keeps showing.
        if (detail == null && model.detailError != null) {
            // Ошибка загрузки: показать её и дать повторить, а не бесконечную «Загрузка переписки…».
            Column(Modifier.fillMaxWidth().weight(1f).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(model.detailError ?: "", color = p.inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center)
                SupportOutlineButton("Повторить") { model.retryDetail() }
            }
        } else if (detail != null) {
            // weight(1f) gives the thread all the height left over, which keeps the error banner
            // and footer pinned under it.
            SupportThread(model, detail, onAction = { lightboxUrl = it }, modifier = Modifier.weight(1f))
            // The banner closes by writing null back into model.error, so it stays until dismissed
            // or replaced by the model.
            model.error?.let { Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { SupportErrorBanner(it) { model.error = null } } }
            SupportFooter(model, detail)
        } else {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("Загрузка переписки…", color = p.inkSoft, fontSize = 14.sp)
            }
        }
    }
    // Composed outside the Column and only while a URL is set. The lightbox always gets a
    // one-element list holding the tapped image.
    lightboxUrl?.let { url ->
        PhotoLightbox(urls = listOf(url), onDismiss = { lightboxUrl = null })
    }
}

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
        // totalItemsCount also counts the head, pipeline, task and paging items, so the last index
        // is the newest message, or the last header item when there are no messages. The effect
        // reruns when the ticket id or lastMessageId changes. If nothing has been laid out yet,
        // the total is 0 and no scroll happens.
        val total = listState.layoutInfo.totalItemsCount
        if (total > 0) listState.animateScrollToItem(total - 1)
    }

    LazyColumn(
        modifier = modifier.fillMaxWidth().dismissKeyboardOnScroll(),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Fixed string keys keep the header items stable across recompositions. They cannot clash
        // with message keys, which always start with "m".
        item(key = "head") { SupportHead(model, dto) }
        item(key = "pipeline") { SupportPipeline(dto) }
        // The task card is left out entirely when taskText is empty, rather than drawn blank.
        if (dto.taskText.isNotEmpty()) {
            item(key = "task") { SupportTask(dto) }
        }
        // Кнопка «предыдущие сообщения» (пагинация наверх).
        if (model.hasOlder) {
            // While loadingOlder is true the button is disabled and shows "Загрузка…", so a second
            // tap cannot start another loadOlder call.
            item(key = "older") {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    SupportOutlineButton(
                        text = if (model.loadingOlder) "Загрузка…" else "Предыдущие сообщения",
                        enabled = !model.loadingOlder,
                        onClick = { model.loadOlder() },
                    )
                }
            }
        }
        // A failed older-page load appears as its own item, between the paging button and the
        // messages.
        model.olderError?.let { err ->
            item(key = "older-error") {
                olderErrorItem(err, palette)
            }
        }
        for (m in messages) {
            // Message keys are "m" plus the id, for example id 5 becomes "m5". LazyColumn needs
            // unique keys, so two messages with the same id would fail at composition.
            item(key = "m${m.id}") {
                // onAction receives the file URI of an image the user opened, which the screen
                // puts into lightboxUrl.
                SupportBubble(model.client, m, onAction)
            }
        }
    }
}

@Composable
private fun SupportHead(model: SupportModel, ticket: SupportTicketDto) {
    val palette = Theme.palette
    val haptics = rememberHaptics()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SupportStatusBadge(ticket.status)
            Text("№${ticket.number} · ${SupportCategory.label(ticket.category)}", color = palette.inkSoft, fontSize = 12.sp)
        }
        Text(ticket.title, color = palette.ink, fontSize = 23.sp, fontWeight = FontWeight.Bold, fontFamily = AppFonts.serif, lineHeight = 28.sp)
        Text(creatorLine(ticket), color = palette.inkSoft, fontSize = 12.sp, lineHeight = 16.sp)
        // A null assignedName is shown as "Не назначен".
        Text("Ответственный: ${ticket.assignedName ?: "Не назначен"}", color = palette.inkSoft, fontSize = 12.sp)
        // Only open tickets get this button. A closed ticket is reopened from the footer instead,
        // and both buttons call toggleClosed.
        if (!ticket.closed) {
            Box(Modifier.padding(top = 4.dp)) {
                val label = if (model.pending) "Сохраняем…" else "Отметить готовым"
                // The positional arguments are label, enabled and onClick. The button is disabled
                // while a request is pending, so the toggle cannot be sent twice.
                SupportOutlineButton(label, !model.pending, { haptics.tap(); model.toggleClosed() })
            }
        }
    }
}

// Joins the non-empty creator details and the creation time with a middle dot.
private fun creatorLine(t: SupportTicketDto): String = buildList {
    // The name is added even when empty, because the filter below removes empty entries. The
    // department entry always carries its "отдел:" prefix, so only the name and the time can
    // actually be dropped. For example, an empty position with department "ИТ" gives "<name> ·
    // отдел: ИТ · <time>".
    add(t.creatorName)
    if (t.creatorPosition.isNotEmpty()) add(t.creatorPosition)
    if (t.creatorDepartment.isNotEmpty()) add("отдел: ${t.creatorDepartment}")
    add(SupportFormat.time(t.createdAt))
}.filter { it.isNotEmpty() }.joinToString(" · ")

// Task card: heading, task text and, once the ticket is closed, an archived note.
@Composable
private fun SupportTask(dto: SupportTicketDto) {
    // A closed ticket's card uses the border colour at 35% alpha instead of accentTint, which
    // greys it out next to an open ticket's card.
    val palette = Theme.palette
    val modifier = Modifier
        .fillMaxWidth()
        .background(
            color = if (dto.closed) palette.border.copy(alpha = 0.35f) else palette.accentTint,
            shape = RoundedCornerShape(12.dp),
        )
        .padding(14.dp)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "Что делаем",
            color = palette.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = dto.taskText,
            color = palette.ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        // The archived note is shown only once the ticket is closed.
        if (dto.closed) {
            Text(
                text = "Готово · задача в архиве",
                color = palette.inkSoft,
                fontSize = 12.sp,
            )
        }
    }
}

// This part of the support conversation screen draws the ticket's pipeline:
// the status steps as a row of labelled markers joined by line segments,
// plus a hint while the company has to answer.
@Composable
private fun SupportPipeline(dto: SupportTicketDto) {
    val p = Theme.palette
    val flow = SupportStatus.flow
    // current is the status's index in the flow, or null when the status is not part of the flow.
    // In the null case no step counts as done or reached and no node is highlighted. For example,
    // with a four-step flow and the status at index 2, steps 0 and 1 are done, step 2 is current
    // and step 3 is pending.
    val current = flow.indexOf(dto.status).takeIf { it >= 0 }
    // One description covers the whole pipeline for accessibility services, naming only the
    // current step.
    val pipeDesc = "Этапы работы по обращению: сейчас «${SupportStatus.label(dto.status)}»"
    Column(
        Modifier
            .fillMaxWidth()
            .background(p.surface, RoundedCornerShape(12.dp))
            .border(1.dp, p.border, RoundedCornerShape(12.dp))
            .semantics(mergeDescendants = false) { contentDescription = pipeDesc }
            .padding(horizontal = 6.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            flow.forEachIndexed { i, status ->
                val isCurrent = status == dto.status
                // done is strictly before the current step, while reached includes it. The left
                // half of a segment follows reached and the right half follows done. With current
                // 2, the line from step 1 into step 2 is accent on both halves, and the line from
                // step 2 to step 3 is grey on both halves.
                val done = current != null && i < current
                val reached = current != null && i <= current
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Node + the joining segments on both sides (none at the flow's ends).
                    Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        // Left half-segment. It is transparent for the first step, so the line
                        // starts at the first node.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(1.5.dp)
                                .background(if (i == 0) Color.Transparent else if (reached) p.accent.copy(alpha = 0.6f) else p.border),
                        )
                        // Node fill: solid accent for the current step, accentTint for done steps,
                        // surface for later ones. The ring is accent for current and done steps.
                        Box(
                            Modifier
                                .size(18.dp)
                                .background(
                                    if (isCurrent) p.accent else if (done) p.accentTint else p.surface,
                                    CircleShape,
                                )
                                .border(1.5.dp, if (isCurrent || done) p.accent else p.border, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Only done steps show a check mark. The current node is a filled
                            // circle with no icon.
                            if (done) Icon(Icons.Default.Check, null, Modifier.size(11.dp), tint = p.accent)
                        }
                        // Right half-segment. It is transparent for the last step, so the line
                        // ends at the last node.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(1.5.dp)
                                .background(if (i == flow.lastIndex) Color.Transparent else if (done) p.accent.copy(alpha = 0.6f) else p.border),
                        )
                    }
                    // Labels are limited to two centred lines at 10sp, because every step shares
                    // the row's width equally through weight(1f).
                    Text(
                        SupportStatus.label(status),
                        modifier = Modifier.padding(horizontal = 1.dp),
                        color = if (isCurrent) p.accent else if (done) p.ink else p.inkSoft,
                        fontSize = 10.sp,
                        fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        lineHeight = 13.sp,
                        maxLines = 2,
                    )
                }
            }
        }
        // The hint depends on the exact status string "waiting_company"; any other status hides
        // it.
        if (dto.status == "waiting_company") {
            Text(
                "Ждём ответа компании — этап продолжится после него.",
                modifier = Modifier.padding(horizontal = 6.dp),
                color = p.warning, fontSize = 12.sp,
            )
        }
    }
}

// One chat bubble: support messages sit on the left, the user's own on the right.
@Composable
private fun SupportBubble(
    client: ApiClient,
    dto: SupportMessageDto,
    onAttachmentClick: (path: String) -> Unit
) {
    val palette = Theme.palette
    val shape = RoundedCornerShape(14.dp)
    // Support messages align to the start and the user's own messages to the end.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (dto.fromSupport) Arrangement.Start else Arrangement.End
    ) {
        // The 40dp inset on the far side and the 320dp cap keep a bubble from spanning the whole
        // row.
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .padding(
                    start = if (dto.fromSupport) 0.dp else 40.dp,
                    end = if (dto.fromSupport) 40.dp else 0.dp
                )
                .background(if (dto.fromSupport) palette.surface else palette.accentTint, shape)
                .border(1.dp, if (dto.fromSupport) palette.border else Color.Transparent, shape)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // weight(1f, fill = false) lets a long author name shrink and ellipsize so the
                // time stays visible, without stretching a short name to fill the row.
                Text(
                    text = (if (dto.fromSupport) "Поддержка · " else "") + dto.author,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (dto.fromSupport) palette.accent else palette.ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(text = SupportFormat.time(dto.createdAt), color = palette.inkSoft, fontSize = 11.sp)
            }
            // The body is skipped when empty, so a message with only attachments shows just the
            // header and the file rows.
            if (dto.body.isNotEmpty()) {
                // SelectionContainer lets the user select and copy the message text.
                SelectionContainer {
                    Text(text = dto.body, color = palette.ink, fontSize = 15.sp, lineHeight = 20.sp)
                }
            }
            for (attachment in dto.attachments) {
                // mine is the opposite of fromSupport and only picks the row's background colour.
                SupportAttachmentRow(client, attachment, !dto.fromSupport, onAttachmentClick)
            }
        }
    }
}

@Composable
private fun SupportAttachmentRow(
    client: ApiClient,
    att: SupportAttachmentDto,
    mine: Boolean,
    onPreview: (String) -> Unit,
) {
    val palette = Theme.palette
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This state is remembered per row in the composition. It resets when the row leaves
    // composition, for example when the LazyColumn item scrolls out of view.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // preview only matters for images. A non-image, or a call with preview = false, always goes to
    // the system chooser.
    fun load(preview: Boolean) {
        // Taps that arrive while a download is running are ignored instead of starting a second
        // download.
        if (loading.value) return
        loading.value = true
        error.value = null
        scope.launch {
            try {
                val file = fetchAttachment(context, client, att)
                if (preview && att.isImage) {
                    onPreview(Uri.fromFile(file).toString())
                } else {
                    openWithSystem(context, file, att.contentType)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the composition cancels the job
                // quietly, instead of showing the error text.
                throw e
            } catch (_: Exception) {
                // Any other failure ends here with the same generic message. That includes the
                // network call, the file write, FileProvider and startActivity.
                error.value = "Не удалось загрузить файл. Попробуйте ещё раз."
            } finally {
                // Runs on success, failure and cancellation, so the row never stays stuck on
                // "Загружаем…".
                loading.value = false
            }
        }
    }

    Column(
        Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (mine) palette.accentTint else palette.surface)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (att.isImage) {
                Icon(Icons.Outlined.Image, contentDescription = null, tint = palette.inkSoft,
                    modifier = Modifier.size(22.dp))
            } else {
                Icon(Icons.Outlined.AttachFile, contentDescription = null, tint = palette.inkSoft,
                    modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(att.name, color = palette.ink, fontSize = 14.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
                Text(SupportFormat.size(att.size), color = palette.inkSoft, fontSize = 12.sp)
            }
        }
        when {
            // The checks run in order: loading, then error, then the normal actions. An error is
            // therefore hidden while a retry is running.
            loading.value -> Text("Загружаем…", color = palette.inkSoft, fontSize = 14.sp)
            error.value != null -> {
                Text(error.value!!, color = Color(0xFFE06C6C), fontSize = 13.sp)
                // Retry always uses preview = false, so even an image retried after an error opens
                // through the system chooser rather than the lightbox.
                AttachmentAction("Повторить", enabled = true) { load(preview = false) }
            }
            else -> Row {
                if (att.isImage) {
                    AttachmentAction("Открыть", enabled = true) { load(preview = true) }
                    Spacer(Modifier.width(16.dp))
                }
                AttachmentAction("Сохранить…", enabled = true) { load(preview = false) }
            }
        }
    }
}

@Composable
private fun AttachmentAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    val palette = Theme.palette
    // A disabled action is drawn in inkSoft and does not react to taps. Every call in this file
    // passes enabled = true.
    Text(label, color = if (enabled) palette.accent else palette.inkSoft, fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 4.dp))
}

/** Downloads an attachment into cacheDir/support/<id>. */
private suspend fun fetchAttachment(
    context: Context,
    client: ApiClient,
    att: SupportAttachmentDto,
): File {
    // The bytes are fetched in the caller's context and held fully in memory. Only the disk write
    // is moved to Dispatchers.IO.
    val bytes = SupportApi.attachment(client, att.id)
    return withContext(Dispatchers.IO) {
        // Each attachment id gets its own directory, so two attachments with the same name cannot
        // overwrite each other. Downloading the same id again overwrites its earlier copy.
        val dir = File(context.cacheDir, "support/${att.id}")
        dir.mkdirs()
        // Path separators, characters reserved in file names and line breaks become "_". For
        // example, "a/b:c.txt" becomes "a_b_c.txt", and an empty or blank name becomes "file".
        val safeName = att.name.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_").ifBlank { "file" }
        File(dir, safeName).apply { writeBytes(bytes) }
    }
}

/** Opens a downloaded file with an app picked from the system chooser. */
private fun openWithSystem(context: Context, file: File, mime: String) {
    // The authority is the package name plus ".files" and must match a FileProvider declared in
    // the app manifest whose paths cover the cache directory. Otherwise getUriForFile throws, and
    // load shows the error text.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mime.ifBlank { "*/*" })
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser is titled with the sanitised file name.
    context.startActivity(Intent.createChooser(intent, file.name))
}

// Footer of a support ticket: the reopen button for a closed ticket,
// or the message composer with its attach menu, file chips and send button.
@Composable
private fun SupportFooter(model: SupportModel, dto: SupportTicketDto) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val focusManager = LocalFocusManager.current
    // Keyed on dto.id, so switching to another ticket starts a fresh draft and an empty set of
    // chips. The holder itself is passed to supportFooterSend.
    val textState = remember(dto.id) { mutableStateOf("") }
    var text by textState
    val files = remember(dto.id) { SupportFilesState() }
    var showAttach by remember { mutableStateOf(false) }
    val pickers = rememberSupportPickers(files)

    Column(Modifier.fillMaxWidth().background(palette.background)) {
        // Разделительная линия над композером.
        Box(Modifier.fillMaxWidth().height(1.dp).background(palette.border))

        // A closed ticket shows the reopen panel in place of the composer, so no message can be
        // typed into it.
        if (dto.closed) {
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Готово. Обращение можно открыть снова, если вопрос остался.",
                    color = palette.inkSoft,
                    fontSize = 14.sp,
                )
                SupportOutlineButton(
                    text = if (model.pending) "Сохраняем…" else "Открыть снова",
                    enabled = !model.pending,
                    onClick = {
                        haptics.tap()
                        model.toggleClosed()
                    },
                )
            }
        } else {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (files.files.isNotEmpty()) {
                    // While a request is pending, the chips are locked and their remove buttons do
                    // nothing.
                    SupportFileChips(files, locked = model.pending, modifier = Modifier.padding(horizontal = 8.dp))
                }
                files.error?.let {
                    Text(
                        it, Modifier.padding(horizontal = 8.dp),
                        color = palette.danger, fontSize = 12.sp,
                    )
                }

                Row(verticalAlignment = Alignment.Bottom) {
                    // Скрепка + поповер.
                    Box(Modifier.padding(end = 4.dp), contentAlignment = Alignment.TopStart) {
                        ComposerAttachButton(
                            open = showAttach,
                            active = !model.pending,
                            onClick = { showAttach = !showAttach },
                        )
                        ComposerAttachPopup(
                            open = showAttach,
                            offset = 40.dp,
                            items = listOf(
                                AttachMenuItem(
                                    Icons.Outlined.Description, "Прикрепить файлы",
                                    "JPG, PNG, WEBP, PDF, TXT",
                                ) {
                                    // The popup is closed before the picker launches, so it is not
                                    // left open when the user comes back.
                                    showAttach = false
                                    pickers.pickFiles()
                                },
                                AttachMenuItem(
                                    Icons.Outlined.Image, "Фото", "из галереи, до 5 штук",
                                ) {
                                    showAttach = false
                                    pickers.pickPhotos()
                                },
                            ),
                            onDismiss = { showAttach = false },
                        )
                    }

                    // Whitespace-only text does not enable sending on its own. Any chip does.
                    // Nothing can be sent while a request is pending.
                    val canSend = !model.pending && (text.isNotBlank() || files.files.isNotEmpty())
                    // Кнопка «Отправить».
                    fun send() {
                        val body = text.trim()
                        // The files travel with the message; the draft, the chips and the error
                        // are reset only once the send succeeds.
                        val attached = files.files
                        // supportFooterSend gets the file state, focus manager and text holder,
                        // which is how the chips, keyboard and draft can be handled after the
                        // request.
                        scope.launch { supportFooterSend(model, body, attached, files, haptics, focusManager, textState) }
                    }

                    // The field is disabled while a request is pending, so the draft cannot change
                    // during a send.
                    BasicTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 4.dp)
                            .heightIn(min = 40.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(palette.surface, RoundedCornerShape(20.dp))
                            .border(1.dp, palette.border, RoundedCornerShape(20.dp))
                            .semantics { contentDescription = "Сообщение" },
                        enabled = !model.pending,
                        textStyle = TextStyle(color = palette.ink, fontSize = 16.sp),
                        maxLines = 6,
                        minLines = 1,
                        cursorBrush = SolidColor(palette.accent),
                        decorationBox = { inner ->
                            // Текст центрируется по вертикали внутри поля.
                            Box(
                                Modifier.fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 0.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // The placeholder is drawn under the inner text field and only
                                // while the draft is empty.
                                if (text.isEmpty()) {
                                    Text("Сообщение…", color = palette.inkSoft, fontSize = 16.sp)
                                }
                                inner()
                            }
                        },
                    )

                    Spacer(Modifier.size(4.dp))

                    // The 40dp round button takes no clicks unless canSend is true, and its colour
                    // follows the same flag.
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(if (canSend) palette.accent else palette.border)
                            .clickable(enabled = canSend, onClick = { send() })
                            .semantics { contentDescription = "Отправить сообщение" },
                        contentAlignment = Alignment.Center,
                    ) {
                        // A spinner replaces the send icon for as long as the model reports a
                        // pending request.
                        if (model.pending) {
                            CircularProgressIndicator(
                                Modifier.size(18.dp), color = palette.accent, strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                Icons.AutoMirrored.Filled.Send, null,
                                Modifier.size(19.dp),
                                tint = if (canSend) palette.onAccent else palette.inkSoft,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun rememberSupportPickers(state: SupportFilesState): SupportPickers {
    // The context is captured here so the picker callbacks can hand it to the routines that read
    // the picked URIs.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    // The limit is clamped to the range 2 to 5. For example, photoPickLimit() of 10 gives 5, 1
    // gives 2 and 3 stays 3. PickMultipleVisualMedia requires a maximum above 1.
    val imageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(
            max(2, min(5, photoPickLimit())),
        ),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch { pickSupportPhotos(state, uris, ctx) }
    }
    // The document picker accepts several files at once, limited to the MIME types passed at
    // launch.
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch { pickSupportDocuments(state, uris, ctx) }
    }
    // Keyed on both launchers, so callers get the same SupportPickers object across
    // recompositions.
    return remember(imageLauncher, fileLauncher) {
        SupportPickers(
            pickPhotos = {
                imageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            pickFiles = { fileLauncher.launch(SupportFile.pickerMimeTypes) },
        )
    }
}

@Composable
fun SupportFileChips(state: SupportFilesState, locked: Boolean, modifier: Modifier = Modifier) {
    val palette = Theme.palette
    // FlowRow wraps the chips onto further lines when they do not fit in one row.
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        state.files.forEach { file ->
            Row(
                Modifier.height(30.dp)
                    .background(palette.accentTint, RoundedCornerShape(50))
                    .padding(start = 10.dp, end = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    "${file.name} · ${SupportFormat.size(file.bytes.size.toLong())}",
                    modifier = Modifier.widthIn(max = 220.dp),
                    color = palette.ink,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.MiddleEllipsis
                )
                Box(
                    Modifier.size(26.dp).clip(CircleShape)
                        .clickable(enabled = !locked) { state.files = state.files.filter { it.key != file.key } }
                        .semantics { contentDescription = "Убрать ${file.name}" },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(13.dp), tint = palette.inkSoft)
                }
            }
        }
    }
}

@Composable
fun SupportNewTicketScreen(
    model: SupportModel,
    onCancel: () -> Unit,
    onCreated: () -> Unit,
) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // Each field is kept as its MutableState holder so supportNewTicketCreate can read and write
    // it. The delegated var is used for reads inside this composable.
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    // A new ticket starts in the "question" category.
    val categoryState = remember { mutableStateOf("question") }
    var category by categoryState
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    // Not keyed, so the picked files last for as long as this screen stays in composition.
    val files = remember { SupportFilesState() }
    val submitErrorState = remember { mutableStateOf<String?>(null) }
    var submitError by submitErrorState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState

    val pickers = rememberSupportPickers(files)
    // A title is required, plus either a description or at least one file. For example, title
    // "Ошибка" with an empty description and one file is enough.
    val canSubmit = title.isNotBlank() && (description.isNotBlank() || files.files.isNotEmpty())

    Column(Modifier.fillMaxSize().background(p.background).imePadding()) {
        // Back is ignored while saving, so the user cannot leave in the middle of a creation.
        SettingsTopBar("Новое обращение", onBack = { if (!saving) onCancel() })

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SupportTextField(
                "Тема",
                title,
                "Коротко о чём обращение",
                !saving,
                true,
            ) { title = it.take(200) }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Категория", color = p.inkSoft, fontSize = 12.sp)
                // Category taps during saving are ignored without disabling the bar's look.
                SegmentBar(
                    SupportCategory.all,
                    category,
                    { if (!saving) category = it },
                )
            }
            SupportTextField(
                "Описание",
                description,
                "Что случилось, где и как повторить",
                !saving,
                false,
            ) { description = it.take(10000) }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    FilesAction(
                        icon = Icons.Outlined.Image,
                        label = "Фото",
                        enabled = !saving,
                        onClick = { pickers.pickPhotos() },
                    )
                    FilesAction(
                        icon = Icons.Filled.AttachFile,
                        label = "Прикрепить файлы",
                        enabled = !saving,
                        onClick = { pickers.pickFiles() },
                    )
                }
                Text("JPG, PNG, WEBP, PDF, TXT · до 5 МБ каждый", color = p.inkSoft, fontSize = 12.sp)
                if (files.files.isNotEmpty()) {
                    SupportFileChips(files, saving)
                }
                files.error?.let { Text(it, color = p.danger, fontSize = 12.sp) }
            }
            submitError?.let { Text(it, color = p.danger, fontSize = 13.sp) }
            // saving is set and the old error cleared before the coroutine starts, which disables
            // the button and shows its spinner before any network work.
            PrimaryButton(
                text = if (saving) "Сохраняем…" else "Отправить обращение",
                enabled = canSubmit && !saving,
                loading = saving,
                onClick = {
                    saving = true
                    submitError = null
                    scope.launch {
                        // This composable never sets saving back to false itself. The saving and
                        // error holders are handed to supportNewTicketCreate together with the
                        // form fields.
                        supportNewTicketCreate(
                            model, files, haptics, onCreated,
                            titleState, categoryState, descriptionState, submitErrorState, savingState,
                        )
                    }
                },
            )
        }
    }
}

// State accessors for the new-ticket form.
internal fun ticketSubject(state: MutableState<String>): String = state.value

internal fun ticketMessage(state: MutableState<String>): String = state.value

internal fun ticketDescription(state: MutableState<String>): String = state.value

/**
 * Returns the held submit error, or null when there is none.
 */
private fun ticketText(state: MutableState<String?>): String? = state.value

private fun ticketSubmitting(state: MutableState<Boolean>): Boolean = state.value

/**
 * Because the flag is Compose state, any composable that reads it recomposes after this write.
 */
internal fun setTicketSubmitting(state: MutableState<Boolean>, submitting: Boolean) {
    state.value = submitting
}

// Navigates back only while no submission is in flight.
private fun backUnlessSubmitting(onBack: () -> Unit, submitting: MutableState<Boolean>) {
    // While the flag is true, onBack is not called and the back action does nothing.
    if (!ticketSubmitting(submitting)) {
        onBack()
    }
}

@Composable
private fun FilesAction(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = Theme.palette
    // Icon and label share one colour, so a disabled action is greyed out as a whole.
    val col = if (enabled) colors.accent else colors.inkSoft
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 6.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = col)
        Text(text = label, color = col, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun SupportTextField(
    label: String,
    value: String,
    placeholder: String,
    enabled: Boolean,
    singleLine: Boolean,
    onValueChange: (String) -> Unit,
) {
    val colors = Theme.palette
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = colors.inkSoft, fontSize = 12.sp)
        TextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 4,
            maxLines = if (singleLine) 1 else 12,
            placeholder = { Text(placeholder, color = colors.inkSoft) },
            colors = TextFieldDefaults.colors(
                focusedTextColor = colors.ink,
                unfocusedTextColor = colors.ink,
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
                disabledContainerColor = colors.surface.copy(alpha = 0.6f),
                cursorColor = colors.accent,
                focusedIndicatorColor = colors.accent,
                unfocusedIndicatorColor = colors.border,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

private fun setConversationInput(state: MutableState<String>, s: String) {
    state.value = s
}

// Small helpers that write a text state from a callback, used by the support conversation and
// new ticket screens.

private fun setAttachmentRowText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNewTicketField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNewTicketField2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNewTicketField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNewTicketField4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFooterText(state: MutableState<String>, s: String) {
    state.value = s
}
