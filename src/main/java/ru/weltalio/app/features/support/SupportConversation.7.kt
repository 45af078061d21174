/*
 * Shows one support attachment as a card and lets the user either preview it in the app or open it
 * outside. Two remembered values, loading and error, drive the button labels, their enabled state
 * and the error line. A button tap calls load, which starts a coroutine in the composable's scope,
 * sets loading for the duration of the call and records any failure message.
 */
package ru.weltalio.app.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.ui.theme.Theme

// ── Attachment row (display/open/download) ───────────────────────────────────

/** One attachment as a file card: icon, name with size, action buttons
 *  ("Посмотреть" for images, "Открыть" for every attachment) and an optional error line. */
@Composable
private fun SupportAttachmentRow(
    client: ApiClient,
    dto: SupportAttachmentDto,
    onPreview: (String) -> Unit,
) {
    val palette = Theme.palette
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While true, both buttons are disabled and load returns at once, so only one request runs at
    // a time.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Resolves the attachment either for an in-app preview or for opening it externally.
    fun load(forPreview: Boolean) {
        // Drops taps that arrive while a request is still running.
        if (loading) return
        scope.launch {
            loading = true
            // Clearing before each attempt hides the message from an earlier failure as soon as a
            // retry starts.
            error = null
            when (forPreview) {
                // onPreview receives only dto.key, and only after the download succeeds.
                true -> SupportRepository.download(client, dto)
                    .onSuccess { onPreview(dto.key) }
                    .onFailure { error = it.message ?: "не удалось загрузить" }
                false -> SupportFileOpener.open(context, client, dto)
                    .onFailure { error = it.message ?: "не удалось открыть" }
            }
            // Reached after either outcome because failures come back as Result values, not thrown
            // exceptions.
            loading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.background.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                Icons.Default.AttachFile,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = palette.inkSoft,
            )
            Text(
                "${dto.name} · ${SupportFormat.size(dto.size)}",
                modifier = Modifier.weight(1f),
                color = palette.ink,
                fontSize = 12.sp,
                overflow = TextOverflow.MiddleEllipsis,
                maxLines = 1,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Only image attachments get a preview button.
            if (dto.isImage) {
                AttachmentAction("Посмотреть", !loading) { load(true) }
            }
            // The open button also serves as the progress indicator, showing "Загрузка…" while
            // either kind of request runs.
            AttachmentAction(if (loading) "Загрузка…" else "Открыть", !loading) { load(false) }
        }
        // Shown only after a failure and stays until the next attempt begins.
        error?.let {
            Text(it, color = palette.danger, fontSize = 11.sp)
        }
    }
}
