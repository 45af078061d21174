package ru.weltalio.app.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.features.profile.SettingsTopBar
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.theme.Theme

@Composable
fun SupportNewTicketScreen(
    model: SupportModel,
    onCancel: () -> Unit,
    onCreated: () -> Unit,
) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    var title by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("question") }
    var description by remember { mutableStateOf("") }
    val files = remember { SupportFilesState() }
    var submitError by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    val pickers = rememberSupportPickers(files)
    // Whitespace-only text does not count. A title is always required, plus either a description
    // or at least one file.
    val canSubmit = title.isNotBlank() && (description.isNotBlank() || files.files.isNotEmpty())

    Column(Modifier.fillMaxSize().background(p.background).imePadding()) {
        // Back is ignored while saving, so the screen is not left with a request in flight.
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
                // Category changes are ignored while saving, so the value sent is the one chosen
                // at tap time.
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
            PrimaryButton(
                text = if (saving) "Сохраняем…" else "Отправить обращение",
                enabled = canSubmit && !saving,
                loading = saving,
                onClick = {
                    saving = true
                    submitError = null
                    scope.launch {
                        // The file list is taken once, before the request, so the same list is
                        // uploaded and then applied to the local state.
                        val loaded = files.filesWithOwnerLoaded()
                        try {
                            val created = model.repository.createTicket(
                                title = title,
                                category = category,
                                description = description,
                            )
                            // Attachments are keyed by the id of the ticket just created, so this
                            // must run after createTicket returns.
                            model.repository.replaceAttachments(created.ticket.id, loaded)
                            files.applyFiles(loaded)
                            haptics.tap()
                            onCreated()
                        } catch (e: ApiError.NetworkError) {
                            submitError = "Нет связи с сервером. Черновик сохранён."
                        } catch (e: ApiError.AuthPending) {
                            submitError = "Аккаунт проверяется. Попробуйте позже."
                        } catch (e: ApiError.Unauthorized) {
                            submitError = "Сессия отключена. Войдите снова."
                        } catch (e: ApiError) {
                            submitError = "Не удалось отправить обращение."
                        } finally {
                            saving = false
                        }
                    }
                },
            )
        }
    }
}
