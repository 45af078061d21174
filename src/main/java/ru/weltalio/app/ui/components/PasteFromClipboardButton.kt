/*
 * Adds a paste icon button and a reusable paste action that read the system clipboard and route
 * what they find. The action takes the distinct content-scheme URIs from the clip items and, if
 * there are few enough of them and they pass the optional image check, stores them in remembered
 * state. That state opens a confirmation dialog, and only confirming hands the URIs to onFiles. A
 * clip with no such URIs is read as text for onText, and every failure reports a message through
 * onError.
 */
package ru.weltalio.app.ui.components

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun PasteFromClipboardButton(
    enabled: Boolean,
    imagesOnly: Boolean = false,
    maxFiles: Int = 10,
    onFiles: (List<Uri>) -> Unit,
    onText: (String) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
    color: Color? = null,
) {
    // The paster is called during composition here because it also draws the confirmation dialog,
    // so calling it inside the click handler would lose that dialog.
    val paste = rememberClipboardPaster(
        enabled = enabled,
        imagesOnly = imagesOnly,
        maxFiles = maxFiles,
        onFiles = onFiles,
        onText = onText,
        onError = onError,
    )
    IconButton(onClick = paste, enabled = enabled, modifier = modifier) {
        // The tint is passed only when a color is given; otherwise the Icon keeps its default
        // tint.
        if (color != null) {
            Icon(Icons.Default.ContentPaste, "Вставить из буфера", tint = color)
        } else {
            Icon(Icons.Default.ContentPaste, "Вставить из буфера")
        }
    }
}

@Composable
fun rememberClipboardPaster(
    enabled: Boolean,
    imagesOnly: Boolean = false,
    maxFiles: Int = 10,
    onFiles: (List<Uri>) -> Unit,
    onText: (String) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // A non-empty list both holds the URIs awaiting confirmation and keeps the dialog shown, and
    // resetting it to empty hides the dialog.
    var pendingUris by remember { mutableStateOf<List<Uri>>(emptyList()) }

    if (pendingUris.isNotEmpty()) {
        // On confirm, the list is copied before the state is cleared, so onFiles still receives
        // the URIs after the dialog closes.
        AlertDialog(
            onDismissRequest = { pendingUris = emptyList() },
            title = { Text("Отправить файлы?") },
            text = {
                Text("Вложений: ${pendingUris.size}. Они будут отправлены в текущий чат с текстом сообщения.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val uris = pendingUris
                        pendingUris = emptyList()
                        onFiles(uris)
                    },
                    enabled = enabled,
                ) { Text("Отправить") }
            },
            dismissButton = {
                TextButton(onClick = { pendingUris = emptyList() }) { Text("Отмена") }
            },
        )
    }

    // The returned lambda is rebuilt whenever one of the listed keys changes, and it writes
    // pendingUris through the delegated state.
    return remember(enabled, context, onText, onError, maxFiles, imagesOnly) {
        {
            if (enabled) {
                try {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    val clip = clipboard?.primaryClip
                    // When the clipboard service is missing, the safe call yields a null clip,
                    // which is reported as an empty clipboard.
                    if (clip == null || clip.itemCount == 0) {
                        onError("Буфер обмена пуст.")
                    } else {
                        // Items without a URI are skipped, so a file URI plus two copies of one
                        // content URI becomes a single URI.
                        val uris = (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
                            .filter { it.scheme == "content" }
                            .distinct()
                        // The limit counts URIs after duplicates are removed, so with maxFiles 10,
                        // eleven distinct URIs reject the whole paste.
                        if (uris.size > maxFiles) {
                            onError("Можно вставить не больше $maxFiles файлов за раз.")
                        } else if (uris.isNotEmpty()) {
                            // Тип проверяем по каждому файлу: в буфере могут быть и картинки, и документы.
                            val nonImage = if (imagesOnly) {
                                // A URI whose type resolves to null counts as a non-image, so one
                                // such file rejects the whole batch.
                                uris.any { uri ->
                                    context.contentResolver.getType(uri)?.startsWith("image/") != true
                                }
                            } else {
                                false
                            }
                            if (nonImage) {
                                onError("В этот чат можно отправить только фотографии.")
                            } else {
                                // Nothing is sent yet; the dialog appears on the next composition.
                                pendingUris = uris
                            }
                        } else {
                            // This branch also runs when the clip holds only non-content URIs, and
                            // text items "a" and "b" become "a\nb".
                            val text = (0 until clip.itemCount)
                                .mapNotNull { clip.getItemAt(it).text }
                                .joinToString("\n")
                            // Whitespace-only text counts as unreadable.
                            if (text.isNotBlank()) {
                                onText(text)
                            } else {
                                onError("Не удалось прочитать буфер. Выберите файл через скрепку.")
                            }
                        }
                    }
                } catch (_: Exception) {
                    // Any exception thrown while reading the clip or resolving types ends here
                    // with a single generic message.
                    onError("Нет доступа к файлу в буфере. Выберите его через скрепку.")
                }
            }
        }
    }
}
