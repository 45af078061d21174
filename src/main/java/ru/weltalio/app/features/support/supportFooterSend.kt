package ru.weltalio.app.features.support

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import ru.weltalio.app.ui.Haptics

/**
 * Отправить сообщение в диалог: успех — очистить поле/файлы + хаптика успеха + снять фокус,
 * провал — ошибка. Извлечено из [SupportFooter].
 */
internal suspend fun supportFooterSend(
    model: SupportModel,
    text: String,
    attached: List<SupportFile>,
    files: SupportFilesState,
    haptics: Haptics,
    focus: FocusManager,
    draft: MutableState<String>,
) {
    // Field, files and error are cleared only when send returns true; on false the draft and
    // attachments stay so the user can retry.
    if (model.send(text, attached)) {
        draft.value = ""
        files.files = emptyList()
        files.error = null
        haptics.success()
        focus.clearFocus()
    } else {
        haptics.error()
    }
}
