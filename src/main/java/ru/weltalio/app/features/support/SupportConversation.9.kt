package ru.weltalio.app.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.AttachMenuItem
import ru.weltalio.app.ui.components.ComposerAttachButton
import ru.weltalio.app.ui.components.ComposerAttachPopup
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.Theme

// Footer of a support ticket: the reopen button for a closed ticket,
// or the message composer with its attach menu, file chips and send button.
@Composable
private fun SupportFooter(model: SupportModel, dto: SupportTicketDto) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val focusManager = LocalFocusManager.current
    // Keyed on the ticket id, so switching to another ticket starts with an empty draft and no
    // attached files instead of carrying them over.
    var text by remember(dto.id) { mutableStateOf("") }
    val files = remember(dto.id) { SupportFilesState() }
    // Not keyed on the ticket id, so an open attach menu stays open when the ticket changes.
    var showAttach by remember { mutableStateOf(false) }
    val pickers = rememberSupportPickers(files)

    Column(Modifier.fillMaxWidth().background(palette.background)) {
        // Разделительная линия над композером.
        Box(Modifier.fillMaxWidth().height(1.dp).background(palette.border))

        // A closed ticket shows no composer at all, only the reopen action.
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
                // Disabled while pending, so a second tap cannot call toggleClosed again before
                // the first call finishes.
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
                // The chip row is left out entirely when there are no files, so the column's 8.dp
                // spacing does not add an empty gap.
                if (files.files.isNotEmpty()) {
                    SupportFileChips(files, pending = model.pending, Modifier.padding(horizontal = 8.dp))
                }
                // An upload or picker error stays visible until a send succeeds or the ticket
                // changes.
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
                            isOpen = showAttach,
                            enabled = !model.pending,
                            onToggle = { showAttach = !showAttach },
                        )
                        ComposerAttachPopup(
                            isOpen = showAttach,
                            buttonSize = 40.dp,
                            items = listOf(
                                AttachMenuItem(
                                    Icons.Outlined.Description, "Прикрепить файлы",
                                    "JPG, PNG, WEBP, PDF, TXT",
                                ) {
                                    // The menu is closed before the picker is launched, so it is
                                    // already gone when the picker returns.
                                    showAttach = false
                                    pickers.launchFiles()
                                },
                                AttachMenuItem(
                                    Icons.Outlined.Image, "Фото", "из галереи, до 5 штук",
                                ) {
                                    // Same order as the file picker: close the menu first, then
                                    // launch.
                                    showAttach = false
                                    pickers.launchPhotos()
                                },
                            ),
                            onDismiss = { showAttach = false },
                        )
                    }

                    // Whitespace-only text does not enable sending on its own. Any chip does, even
                    // one that is not ready yet. Nothing can be sent while a request is pending.
                    val canSend = !model.pending && (text.isNotBlank() || files.files.isNotEmpty())
                    // Кнопка «Отправить».
                    fun send() {
                        // Leading and trailing whitespace is dropped, e.g. "  hi \n" is sent as
                        // "hi". A message with files only is sent with an empty body.
                        val body = text.trim()
                        // Only files that are ready and have an id are sent. Other chips are not
                        // included in this message.
                        val readyIds = files.files.filter { it.isReady }.mapNotNull { it.id }
                        // The draft, the chips and the error are reset only inside this callback,
                        // not right after the call. Every chip is cleared, including any that were
                        // left out of readyIds.
                        model.sendUserMessage(body, readyIds) {
                            text = ""
                            files.files.clear()
                            files.error = null
                            haptics.send()
                            focusManager.clearFocus()
                        }
                    }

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
                                // The placeholder is hidden as soon as the text has any character,
                                // including spaces.
                                if (text.isEmpty()) {
                                    Text("Сообщение…", color = palette.inkSoft, fontSize = 16.sp)
                                }
                                inner()
                            }
                        },
                    )

                    Spacer(Modifier.size(4.dp))

                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(if (canSend) palette.accent else palette.border)
                            .clickable(enabled = canSend, onClick = { send() })
                            .semantics { contentDescription = "Отправить сообщение" },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The spinner replaces the send icon while a request is pending. The
                        // button is also not clickable then, because canSend is false.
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
