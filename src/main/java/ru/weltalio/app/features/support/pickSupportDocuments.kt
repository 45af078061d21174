/*
 * Reads the picked documents on the IO dispatcher, then either rejects the whole selection with an
 * error message or adds every file to the attachment state, with a MIME type taken from its
 * lowercased extension.
 */
package ru.weltalio.app.features.support

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Принять документы из системного пикера (до 5 МБ). Тип файла
 * определяется по расширению. Чтение — на IO.
 */
internal suspend fun pickSupportDocuments(
    state: SupportFilesState,
    uris: List<Uri>,
    context: Context,
) {
    val read = withContext(Dispatchers.IO) { readSupportDocuments(uris, context) }
    // A single unread file rejects the entire selection, whereas photos keep the readable ones.
    if (read.any { it == null }) {
        state.error = "Каждый файл должен быть не больше 5 МБ и не пустым."
        return
    }
    val picked =
        read.filterNotNull().map { file ->
            val ext = file.name.substringAfterLast('.', "").lowercase()
            // This return leaves the whole function from inside map, so none of the batch is
            // added.
            if (ext !in SupportFile.allowedExtensions) {
                state.error = "Поддерживаются JPG, PNG, WEBP, PDF и TXT."
                return
            }
            SupportFile(file.name, SupportFile.mime(ext), file.bytes)
        }
    state.add(picked)
}
