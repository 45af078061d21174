/*
 * Shows a product's single video in a glass card: a form can record, pick, replace or delete it,
 * while a read-only card can only play it. ProductVideoSection keeps Compose state (uploading,
 * error, dialog flags, a pending replace action and the saveable recording target), and its local
 * helpers and three activity-result launchers update that state. Both recording and gallery picks
 * end with a temporary file passed to send. send checks duration and size off the main thread,
 * uploads through ProductsApi, calls onChanged and then deletes the file. Tapping the poster opens
 * VideoPlayerDialog, and replace and delete each go through a confirmation dialog first.
 */
package ru.weltalio.app.features.products

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Блок одного короткого видео товара в стеклянной карточке.
 *
 * - [editable] = форма → можно снять, выбрать из галереи и удалить.
 *   Иначе (карточка) → только смотреть.
 * - Снимок из приложения пишется через [CaptureVideoLimited] во временный файл (FileProvider).
 * - Перед отправкой проверяем длину ролика и размер — быстрая обратная связь до сети.
 *
 * Видео воспроизводим обычным [VideoView] + системный [MediaController] с перемоткой
 * и звуком. Первый кадр (постер) даёт Coil через [VideoFrameDecoder].
 */

/** Лимит длины одного видео, сек (2 минуты с небольшим запасом). */
private const val VIDEO_MAX_SECONDS = 122.0

/** Жёсткий лимит размера (200 МБ). */
private const val VIDEO_MAX_BYTES = 200L * 1024 * 1024


/** Длительность видеофайла, сек (по метаданным). 0, если не удалось. */
internal fun durationSeconds(file: File): Double {
    // A new retriever is made per call; the finally block releases it on success and failure
    // alike, and runCatching stops a release error from replacing the returned value.
    val mmr = MediaMetadataRetriever()
    return try {
        mmr.setDataSource(file.absolutePath)
        // Duration metadata arrives as a millisecond string; a missing or non-numeric value
        // becomes 0, and "95300" becomes 95.3 seconds.
        val ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        ms / 1000.0
    } catch (e: Exception) {
        // Any failure to open or parse the file yields 0.0, which send's length check lets
        // through.
        0.0
    } finally {
        runCatching { mmr.release() }
    }
}

/** Подбор расширения по MIME из галереи (медиа-URI без имени файла). */
private fun extForMime(mime: String?): String? = when (mime?.substringBefore(';')?.trim()) {
    "video/mp4" -> ".mp4"
    "video/quicktime" -> ".mov"
    "video/webm" -> ".webm"
    "video/x-m4v", "video/m4v" -> ".m4v"
    else -> null
}

/**
 * videoPath becomes a URL through ApiConfig.mediaUrl, and an empty result means there is no video;
 * onChanged is called after each successful upload or delete.
 */
@Composable
fun ProductVideoSection(
    container: AppContainer,
    productId: Int,
    videoPath: String?,
    editable: Boolean,
    onChanged: () -> Unit,
) {
    val palette = Theme.palette
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // orEmpty makes a null URL count as no video, so hasVideo alone decides the poster, the delete
    // icon and the replace prompt.
    val url = ApiConfig.mediaUrl(videoPath).orEmpty()
    val hasVideo = url.isNotEmpty()

    if (!hasVideo && !editable) return    // карточка и видео нет — блок не показываем

    // These flags use plain remember and reset when the activity is recreated, unlike the
    // recording target below, which is saveable so it survives while the camera app is in front.
    var uploading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showPlayer by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // Действие, ждущее подтверждения перезаписи.
    val pendingReplace = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Куда писать ролик из приложения (запоминаем до возврата камеры).
    val recorded = rememberSaveable { mutableStateOf<File?>(null) }

    // The checks run in order, length first and then size. A 150-second clip gets the length error
    // and no upload. A 100-second clip of 250 MB (262,144,000 bytes, over the 209,715,200-byte
    // limit) gets the size error.
    fun send(file: File, mime: String) {
        scope.launch {
            error = null
            uploading = true
            try {
                // Reading metadata touches the file, so it runs on the IO dispatcher.
                val seconds = withContext(Dispatchers.IO) { durationSeconds(file) }
                if (seconds > VIDEO_MAX_SECONDS) {
                    error = "Видео длиннее 2 минут — снимите короче."
                } else if (file.length() > VIDEO_MAX_BYTES) {
                    error = "Видео больше 200 МБ."
                } else {
                    // The upload happens only when both checks pass, and onChanged runs only if
                    // the upload returns without throwing.
                    ProductsApi.uploadVideo(container.apiClient, productId, file, mime)
                    onChanged()
                }
            } catch (e: Exception) {
                // Upload failures become a user-readable message through humanized instead of
                // escaping the coroutine.
                error = e.humanized()
            } finally {
                uploading = false
                // The file is deleted after success, rejection or failure alike, so every caller
                // hands over ownership of a temporary file it no longer needs.
                withContext(Dispatchers.IO) { runCatching { file.delete() } }
            }
        }
    }

    /** Выбранное в галерее видео → во временный файл и на отправку. */
    fun sendPicked(uri: Uri) {
        // The MIME type comes from the content resolver. If it is null or not one of the four
        // listed types, the pick is rejected before any copying.
        val mime = context.contentResolver.getType(uri)
        // The return inside run leaves sendPicked itself, so no coroutine is launched for an
        // unsupported format.
        val ext = extForMime(mime) ?: run {
            error = "Формат не подходит. Нужны mp4, mov, webm или m4v."
            return
        }
        scope.launch {
            error = null
            uploading = true
            try {
                // The copy runs on IO into a uniquely named file in cacheDir. Its suffix matches
                // the MIME type because picker URIs carry no file name.
                val tmp = withContext(Dispatchers.IO) {
                    val f = File.createTempFile("vid-", ext, context.cacheDir)
                    try {
                        // If openInputStream returns null, the copy is skipped and the file stays
                        // empty, which the zero-length check below catches.
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            f.outputStream().use { input.copyTo(it) }
                        }
                    } catch (e: Exception) {
                        // A failed copy removes the partial file before rethrowing to the outer
                        // catch.
                        runCatching { f.delete() }
                        throw e
                    }
                    f
                }
                // send never runs on this path, so the empty file is deleted and uploading is
                // cleared here.
                if (tmp.length() == 0L) {
                    error = "Не удалось прочитать видео"
                    withContext(Dispatchers.IO) { runCatching { tmp.delete() } }
                    uploading = false
                    return@launch
                }
                // send starts its own coroutine and returns at once, so uploading stays true until
                // that upload ends.
                send(tmp, mime ?: "video/mp4")   // send сам снимет uploading в finally
            } catch (e: Exception) {
                error = e.humanized()
                // Reached only for failures while creating or copying the temporary file.
                uploading = false
            }
        }
    }

    // recorded is read and then cleared before anything else, so a later result can never reuse
    // this file.
    val recordVideoLauncher = rememberLauncherForActivityResult(CaptureVideoLimited()) { saved ->
        val file = recorded.value
        recorded.value = null
        // The file is sent only when the capture contract reports success and something was
        // written; in every other case the leftover file is deleted.
        if (saved && file != null && file.length() > 0) {
            send(file, "video/mp4")
        } else {
            runCatching { file?.delete() }
        }
    }

    /** Пишем ролик в свой временный файл (FileProvider) и стартуем камеру. */
    fun startRecording() {
        // Each product has a fixed file name, so recording for product 42 always targets
        // cache/video/shot-42.mp4.
        val tmp = File(context.cacheDir, "video").apply { mkdirs() }
            .let { File(it, "shot-$productId.mp4") }
        // An older copy is removed first, so a stale file cannot pass the length check if the
        // camera writes nothing.
        runCatching { tmp.delete() }
        recorded.value = tmp
        // The camera app writes through this content URI rather than a raw path. The authority is
        // the package name plus ".files".
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", tmp)
        val request = runCatching {
            // launch throws when no activity can handle the request; runCatching turns that into
            // the message below.
            recordVideoLauncher.launch(uri)
        }
        if (request.isFailure) {
            error = "На этом телефоне нет приложения камеры."
        }
    }

    // When permission is granted in the system dialog, recording starts immediately without a
    // second tap.
    val requestCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) startRecording() else error = "Без доступа к камере снять видео нельзя." }

    /** «Снять видео»: проверяем разрешение камеры → стартуем запись. */
    fun recordClick() {
        // The permission is checked first, so the system prompt appears only when it is actually
        // missing.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) startRecording() else requestCamera.launch(Manifest.permission.CAMERA)
    }

    // The photo picker returns null on cancel, and nothing happens in that case.
    val pickVideo = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { picked -> picked?.let(::sendPicked) }

    fun pickFromGallery() = pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))

    /** Если видео уже есть — переспросить перезапись, иначе сразу действие. */
    fun guarded(action: () -> Unit) {
        // With an existing video, the action is stored rather than run, and the replace dialog
        // runs it on confirm. The permission prompt and picker therefore open only after the user
        // agrees.
        if (hasVideo) pendingReplace.value = action else action()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassCard()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Заголовок блока.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Видео",
                fontFamily = AppFonts.serif,
                fontSize = 15.sp,
                color = palette.inkSoft,
                modifier = Modifier.weight(1f),
            )
            // While an upload or delete is running, the spinner takes the delete icon's place, so
            // another delete cannot be started from the header.
            if (uploading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = palette.accent,
                )
            } else if (hasVideo && editable) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Удалить видео",
                    tint = palette.brick,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable { showDelete = true }
                        .padding(9.dp)
                        .size(14.dp),
                )
            }
        }

        // The last error stays visible until the next operation clears it.
        error?.let { Text(it, fontSize = 12.sp, color = palette.brick, modifier = Modifier.fillMaxWidth()) }

        // Само видео — постер (первый кадр), тап открывает на весь экран.
        if (hasVideo) {
            // Покадровый постер (первый кадр) — тем же Coil, что картинки, нужен только VideoFrameDecoder.
            val coilVideo = remember(context) {
                // A separate loader with VideoFrameDecoder lets Coil decode a frame from the video
                // URL. It is rebuilt only when the context changes.
                ImageLoader.Builder(context)
                    .components { add(VideoFrameDecoder.Factory()) }
                    .build()
            }
            // The black background shows around letterboxed frames and while the poster is still
            // loading.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black, RoundedCornerShape(12.dp))
                    .clickable { showPlayer = true },
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = url,
                    imageLoader = coilVideo,
                    contentDescription = "Видео товара",
                    modifier = Modifier.fillMaxSize(),
                )
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = "Смотреть",
                    tint = Color.White,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50))
                        .padding(10.dp)
                        .size(34.dp),
                )
            }
        }

        // Кнопки источника и подсказка об ограничении — только в форме.
        if (editable) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both source buttons are disabled during any upload or delete.
                VideoAction(
                    icon = Icons.Default.Videocam,
                    label = if (hasVideo) "Снять заново" else "Снять видео",
                    enabled = !uploading,
                    modifier = Modifier.weight(1f),
                ) { guarded { recordClick() } }
                VideoAction(
                    icon = Icons.Default.VideoLibrary,
                    label = "Из галереи",
                    enabled = !uploading,
                    modifier = Modifier.weight(1f),
                ) { guarded { pickFromGallery() } }
            }
            // The hint states the rule that the server-side replace follows, since the form offers
            // no way to keep both videos.
            Text(
                text = "Одно видео на товар, до 2 минут. Новое заменяет прежнее.",
                fontSize = 11.sp,
                color = palette.inkSoft,
            )
        }
    }

    // Полноэкранный плеер с перемоткой и звуком (системный MediaController).
    if (showPlayer && hasVideo) {
        // Because hasVideo is also required, the player stays hidden after the video disappears,
        // even if showPlayer was left true.
        VideoPlayerDialog(url = url, onDismiss = { showPlayer = false })
    }

    // Подтверждение перезаписи существующего видео.
    pendingReplace.value?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingReplace.value = null },
            title = { Text("Заменить видео?") },
            text = { Text("На товаре уже есть видео — оно заменится новым.") },
            confirmButton = {
                TextButton(onClick = {
                    pendingReplace.value = null
                    action()
                }) { Text("Заменить") }
            },
            dismissButton = {
                TextButton(onClick = { pendingReplace.value = null }) { Text("Отмена") }
            },
        )
    }

    // Подтверждение удаления видео.
    if (showDelete) {
        // Delete confirmation reuses the same scope and busy flag as uploads.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = { Text("Удалить видео?") },
            text = { Text("Видео исчезнет с карточки товара.") },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    scope.launch {
                        // Clearing the old error and raising uploading first gives the same
                        // spinner and disabled buttons as an upload.
                        error = null
                        uploading = true
                        try {
                            // onChanged runs only after the server call returns without throwing;
                            // a failure keeps the video shown and displays the message.
                            ProductsApi.deleteVideo(container.apiClient, productId)
                            onChanged()
                        } catch (e: Exception) {
                            error = e.humanized()
                        } finally {
                            uploading = false
                        }
                    }
                }) { Text("Удалить", color = palette.brick) }
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }) { Text("Отмена") }
            },
        )
    }
}

@Composable
private fun VideoAction(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = Theme.palette
    // When disabled, clickable ignores taps, but the button looks the same.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(palette.accentTint, RoundedCornerShape(11.dp))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the label text carries the meaning for accessibility.
        Icon(icon, contentDescription = null, tint = palette.accent, modifier = Modifier.size(18.dp))
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = palette.accent)
    }
}

/**
 * Полноэкранное воспроизведение через встроенный VideoView + MediaController —
 * перемотка и пауза из коробки, звук системный.
 */
@Composable
private fun VideoPlayerDialog(url: String, onDismiss: () -> Unit) {
    // Turning off the platform default width lets the dialog cover the whole screen instead of a
    // centred window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // The factory runs once per dialog, so the URL is fixed for as long as the dialog is
            // open.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    VideoView(ctx).apply {
                        setVideoURI(Uri.parse(url))
                        val controller = MediaController(ctx)
                        // Anchoring the controller to this view places its seek bar and buttons
                        // over the video.
                        controller.setAnchorView(this)
                        setMediaController(controller)
                        // Playback starts only once the stream is prepared, and looping is off so
                        // it stops at the end.
                        setOnPreparedListener { mp ->
                            mp.isLooping = false
                            start()
                        }
                    }
                },
            )
            // Drawn after the AndroidView, the close icon sits on top of the video and uses the
            // same onDismiss as back and outside taps.
            Icon(
                Icons.Default.Close,
                contentDescription = "Закрыть",
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(50))
                    .clickable { onDismiss() }
                    .padding(8.dp)
                    .size(22.dp),
            )
        }
    }
}
