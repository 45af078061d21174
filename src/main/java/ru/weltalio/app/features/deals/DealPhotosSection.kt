/*
 * Shows the shipment photos of one deal as a horizontal strip of thumbnails, loaded from
 * DealPhotosApi whenever dealId changes, and lets an editor add photos from the gallery or the
 * camera and delete one after a confirmation. All state is remembered Compose state inside
 * DealPhotosSection. Every list, upload and delete call that succeeds returns a full list, which
 * replaces photos as a whole. Tapping a thumbnail stores it in lightboxUrl, which opens
 * PhotoLightbox over the current list. Errors from loading, uploading or deleting all go into one
 * message shown under the header.
 */
package ru.weltalio.app.features.deals

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ImageCompressor
import ru.weltalio.app.core.photoPickLimit
import ru.weltalio.app.features.camera.NativeCameraButton
import ru.weltalio.app.features.camera.PendingShotsRecovery
import ru.weltalio.app.ui.components.PhotoLightbox
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Блок «Снимки отгрузки» в карточке сделки. Миниатюры с тапом на
 * полноэкранный lightbox; «+» открывает системный photo-picker и загружает
 * выбранные снимки по одному. editable=false скрывает «+», камеру и
 * удаление по долгому нажатию.
 */
@Composable
fun DealPhotosSection(container: AppContainer, dealId: Int, editable: Boolean) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Feeds both the thumbnail strip and the lightbox, so any replacement of this list updates
    // both.
    var photos by remember { mutableStateOf<List<DealPhoto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var uploading by remember { mutableStateOf(false) }
    // Holds the tapped DealPhoto itself, not a URL string; null means the lightbox is closed.
    var lightboxUrl by remember { mutableStateOf<DealPhoto?>(null) }
    // Only the start of a gallery batch clears this, so a later successful reload or delete leaves
    // an older message on screen.
    var error by remember { mutableStateOf<String?>(null) }
    // While non-null, the delete dialog is shown for this photo.
    var confirmDelete by remember { mutableStateOf<DealPhoto?>(null) }

    suspend fun reload() {
        // A failure keeps the current list and puts the message in error.
        runCatching { DealPhotosApi.list(container.apiClient, dealId) }
            .onSuccess { photos = it }
            .onFailure { error = it.message }
    }

    // Keyed on dealId, so a new id cancels the running load and starts another. loading always
    // returns to false because reload catches its own failures.
    LaunchedEffect(dealId) {
        loading = true
        reload()
        loading = false
    }

    // If the user cancels, the picker returns an empty list, so the loop below runs zero times and
    // only toggles uploading.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = photoPickLimit()),
    ) { uris ->
        // All picked URIs are uploaded one after another in a single coroutine, which sets and
        // clears the uploading flag once for the whole batch.
        scope.launch {
            uploading = true
            error = null
            for (uri in uris) {
                runCatching {
                    // A null result from compress skips this URI without setting error. Each URI
                    // has its own runCatching, so one failure does not stop the rest, and error
                    // ends up holding the last failure's message.
                    val bytes = ImageCompressor.compress(context, uri) ?: return@runCatching
                    // Each response replaces the whole list, so after a batch of three, photos is
                    // the server's list as returned by the third upload.
                    photos = DealPhotosApi.upload(container.apiClient, dealId, bytes)
                }.onFailure { error = it.message }
            }
            uploading = false
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Снимки отгрузки", modifier = Modifier.weight(1f), color = palette.inkSoft, fontSize = 15.sp, fontFamily = AppFonts.serif)
            // While a batch uploads, the spinner takes the place of the add button, so a second
            // gallery batch cannot be started until the first ends.
            if (uploading) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = palette.accent, strokeWidth = 2.dp)
            } else if (editable) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // «+» открывает галерею.
                    Row(
                        modifier = Modifier.clickable {
                            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(imageVector = Icons.Default.AddAPhoto, contentDescription = null, modifier = Modifier.size(16.dp), tint = palette.accent)
                        Text("Добавить", color = palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        // The message is shown together with the photos rather than instead of them.
        error?.let { Text(it, color = palette.danger, fontSize = 12.sp) }

        // loading is true only during the load started by LaunchedEffect, not during uploads or
        // deletes.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = palette.accent, strokeWidth = 2.dp)
        } else if (photos.isEmpty()) {
            Text(
                if (editable) "Пока нет снимков — добавьте фото отгруженного товара." else "Снимков нет.",
                color = palette.inkSoft,
                fontSize = 12.sp,
            )
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are addressed by index without keys, and each lambda captures its own
                // photo p for the click handlers.
                items(photos.size) { i ->
                    val p = photos[i]
                    AsyncImage(
                        model = p.absoluteUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(96.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(palette.background)
                            .border(1.dp, palette.border, RoundedCornerShape(10.dp))
                            .combinedClickable(
                                onClick = { lightboxUrl = p },
                                onLongClick = { if (editable) confirmDelete = p },
                            ),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }

        // Восстановление отложенных снимков камеры и кнопка съёмки.
        if (editable) {
            // Recovery and capture share the bucket string "deal:" plus the id. Unlike the gallery
            // path, these callbacks neither wrap the upload in runCatching nor touch uploading or
            // error.
            PendingShotsRecovery(bucket = "deal:$dealId", onRecovered = { bytes ->
                photos = DealPhotosApi.upload(container.apiClient, dealId, bytes)
            })
            // nativeOn is false while a gallery batch is uploading.
            NativeCameraButton(
                title = "Сфотографировать",
                nativeOn = !uploading,
                bucket = "deal:$dealId",
                onCaptured = { bytes ->
                    photos = DealPhotosApi.upload(container.apiClient, dealId, bytes)
                },
            )
        }
    }

    confirmDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Удалить снимок?") },
            text = { Text("Доступно только фиксатору сделки — вдруг ошиблись снимком.") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The dialog stays open until the delete call returns, because
                        // confirmDelete is cleared only afterwards.
                        // The server answers with the list left after the delete.
                        runCatching { DealPhotosApi.delete(container.apiClient, dealId, p.name) }
                            .onSuccess { photos = it }
                            .onFailure { error = it.message }
                        // Runs after both success and failure, so the dialog closes either way.
                        confirmDelete = null
                    }
                }) { Text("Удалить", color = palette.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Отмена") } },
        )
    }

    lightboxUrl?.let { current ->
        val urls = photos.mapNotNull { it.absoluteUrl }
        // In that example start is 1. If the tapped photo's URL is missing from urls, indexOf
        // gives -1 and the lightbox opens at the first image.
        val start = urls.indexOf(current.absoluteUrl).coerceAtLeast(0)
        // Dismissing clears lightboxUrl, which removes this composable on the next recomposition.
        PhotoLightbox(
            urls = urls,
            initialIndex = start,
            onDismiss = { lightboxUrl = null },
        )
    }
}
