package ru.weltalio.app.features.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.ui.theme.Theme

@Composable
private fun SupportAttachmentRow(
    att: SupportAttachmentDto,
    mine: Boolean,
    onPreview: (String) -> Unit,
) {
    val palette = Theme.palette
    val context = LocalContext.current
    val client = LocalApiClient.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    fun load(preview: Boolean) {
        // Ignores taps while a download runs, so repeated taps cannot start parallel downloads of
        // the same attachment.
        if (loading.value) return
        loading.value = true
        error.value = null
        scope.launch {
            try {
                val file = fetchAttachment(context, client, att)
                if (preview && att.isImage()) {
                    onPreview(Uri.fromFile(file).toString())
                } else {
                    openWithSystem(context, file, att.contentType)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen cancels the coroutine
                // quietly and does not show the load error.
                throw e
            } catch (_: Exception) {
                error.value = "Не удалось загрузить файл. Попробуйте ещё раз."
            } finally {
                // Runs on success, error and cancellation, so the action buttons come back.
                loading.value = false
            }
        }
    }

    Column(
        Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (mine) palette.right else palette.letter)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (att.isImage()) {
                Icon(Icons.Outlined.Image, contentDescription = null, tint = palette.inkSoft,
                    modifier = Modifier.size(22.dp))
            } else {
                Icon(Icons.Outlined.AttachFile, contentDescription = null, tint = palette.inkSoft,
                    modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.width(8.dp))
            // Weight gives the name the remaining width, so long names are ellipsized instead of
            // pushing the row past 280dp.
            Column(Modifier.weight(1f)) {
                Text(att.name, color = palette.ink, fontSize = 14.sp, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
                Text(formatBytes(att.size), color = palette.subtle, fontSize = 12.sp)
            }
        }
        when {
            loading.value -> Text("Загружаем…", color = palette.subtle, fontSize = 14.sp)
            error.value != null -> {
                Text(error.value!!, color = Color(0xFFE06C6C), fontSize = 13.sp)
                // Retry always opens with the system chooser, even for images.
                AttachmentAction("Повторить", enabled = true) { load(preview = false) }
            }
            else -> Row {
                if (att.isImage()) {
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
    val bytes = SupportApi.attachment(client, att.id)
    return withContext(Dispatchers.IO) {
        // A folder per attachment id keeps two attachments with the same name from overwriting
        // each other.
        val dir = File(context.cacheDir, "support/${att.id}")
        dir.mkdirs()
        // Path separators, characters invalid in file names, and line breaks become "_". For
        // example, "a/b:c.txt" becomes "a_b_c.txt", and a blank name becomes "file".
        val safeName = att.name.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_").ifBlank { "file" }
        File(dir, safeName).apply { writeBytes(bytes) }
    }
}

/** Opens a downloaded file with an app picked from the system chooser. */
private fun openWithSystem(context: Context, file: File, mime: String) {
    // FileProvider throws if the authority or the file's folder is not covered by its declared
    // paths, so this authority must match that configuration.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mime.ifBlank { "*/*" })
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, file.name))
}
