/*
 * Lets the user save a market listing's photos and videos to the device gallery, and shows the
 * media with download controls. rememberMarketMediaSaver builds one saver per composition whose
 * callback first checks the legacy storage permission. If that permission is missing, it parks the
 * items in pendingRef and resumes in the permission callback. saveMediaItems saves the items one
 * by one in a coroutine, updates the saver's busy, done and total fields, and ends with a single
 * summary toast. MarketListingMedia turns DTO urls into full urls and sends every download button,
 * including the lightbox page action, to that same saver.
 */
package ru.weltalio.app.features.market

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.GallerySaver
import ru.weltalio.app.features.products.PhotoGallery
import ru.weltalio.app.ui.components.ChatVideoCard
import ru.weltalio.app.ui.components.ChatVideoPlayerDialog
import ru.weltalio.app.ui.components.PhotoLightbox
import ru.weltalio.app.ui.theme.Theme

/** Запоминает [MarketMediaSaver]; при необходимости запрашивает WRITE_EXTERNAL_STORAGE. [baseName] — префикс имени файла (напр. "Weltalio-42"). */
@Composable
fun rememberMarketMediaSaver(container: AppContainer, baseName: String): MarketMediaSaver {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the items across the permission request, because the launcher result carries only the
    // granted flag.
    val pendingRef = remember { mutableStateOf<List<MarketSaveItem>>(emptyList()) }
    val saverRef = remember { mutableStateOf<MarketMediaSaver?>(null) }
    // On denial the items stay in pendingRef until the next request overwrites them.
    val legacyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) saveMediaItems(scope, saverRef, context, baseName, container, pendingRef.value)
        else Toast.makeText(context, "Без доступа к файлам сохранить некуда", Toast.LENGTH_LONG).show()
    }
    // Has no remember keys, so the lambda keeps the context, scope, baseName and container from
    // the first composition; a later baseName is not seen.
    val saver = remember {
        MarketMediaSaver { items ->
            if (GallerySaver.needsLegacyPermission() &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) { pendingRef.value = items; legacyLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) }
            else saveMediaItems(scope, saverRef, context, baseName, container, items)
        }
    }
    saverRef.value = saver
    return saver
}

private fun saveMediaItems(
    scope: CoroutineScope,
    saverRef: MutableState<MarketMediaSaver?>,
    context: Context,
    baseName: String,
    container: AppContainer,
    items: List<MarketSaveItem>,
) {
    // If no saver is registered yet, nothing is saved and no toast appears.
    val saver = saverRef.value ?: return
    // Set before the coroutine starts, so buttons bound to busy disable at once.
    saver.busy = true; saver.done = 0; saver.total = items.size
    scope.launch {
        var saved = 0; var lastError: String? = null
        // Items are saved in sequence, and a failure does not stop the loop. Only the last error
        // message is kept for the toast.
        items.forEachIndexed { idx, item ->
            // Дробим добавку только когда медиа больше одного; одно — чистым baseName.
            val name = if (items.size == 1) baseName else "$baseName-${idx + 1}"
            // With three items and baseName "Weltalio-42", the names are "Weltalio-42-1" to
            // "Weltalio-42-3".
            val r = GallerySaver.save(context, container.apiClient.http, item.url, name)
            if (r.isSuccess) saved++
            r.exceptionOrNull()?.let { lastError = it.message ?: it.toString() }
            // Counts attempted items, failed ones included.
            saver.done = idx + 1
        }
        saver.busy = false
        val photos = items.count { !it.isVideo }
        // Branches are checked in order, so an empty list (photos 0 == size 0) takes the images
        // folder.
        val dest = when (photos) {
            items.size -> "«Изображения/Weltalio»"
            0 -> "«Фильмы/Weltalio»"
            else -> "«Изображения/Weltalio» и «Фильмы/Weltalio»"
        }
        // For 3 items with 2 saved, the toast reads "Сохранено 2 из 3: " plus the last error. For
        // an empty list, the second branch reports 0 saved.
        val msg = when {
            saved == items.size && saved == 1 -> "Сохранено в $dest"
            saved == items.size -> "Сохранено $saved в $dest"
            saved > 0 -> "Сохранено $saved из ${items.size}: ${lastError.orEmpty()}"
            else -> "Не удалось сохранить: ${lastError.orEmpty()}"
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}

/** Префикс имени скачанного файла: `Weltalio-<listingId>`. */
fun marketMediaBaseName(listingId: Int): String = "Weltalio-$listingId"

/** Галерея + вложения-видео + «Скачать» (одно фото / видео / всё) с прогрессом и плеером.
 *  [media] — DTO с относительными url. */
@Composable
fun MarketListingMedia(container: AppContainer, listingId: Int, media: List<MediaDTO>) {
    val palette = Theme.palette
    val saver = rememberMarketMediaSaver(container, marketMediaBaseName(listingId))
    // mapNotNull drops entries for which mediaUrl gives null, so these lists can be shorter than
    // media.
    val photos = media.filter { !it.isVideo }.mapNotNull { ApiConfig.mediaUrl(it.url) }
    val videos = media.filter { it.isVideo }.mapNotNull { ApiConfig.mediaUrl(it.url) }
    // Photos come before videos, which fixes the numeric suffixes used by "save all".
    val allItems = photos.map { MarketSaveItem(it, false) } + videos.map { MarketSaveItem(it, true) }
    var viewIndex by remember { mutableStateOf<Int?>(null) }
    var videoView by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The gallery also shows when there are no videos at all, so an empty listing still gets
        // an empty gallery. Its download icon appears only with photos, but it saves every item,
        // videos included.
        if (photos.isNotEmpty() || videos.isEmpty()) {
            PhotoGallery(
                urls = photos,
                onTap = { viewIndex = it },
                onDownload = if (photos.isEmpty()) null else remember(saver, allItems) { { saver.save(allItems) } },
            )
        }
        // Each video gets its own card and download link, and the title is numbered only when
        // there are several videos.
        videos.forEachIndexed { i, video ->
            val play = remember(video) { { videoView = video } }
            ChatVideoCard(video, play, Modifier.fillMaxWidth().height(200.dp))
            val title = if (videos.size > 1) "Скачать видео ${i + 1}" else "Скачать видео"
            val clickVideo = remember(saver, video) { { saver.save(listOf(MarketSaveItem(video, true))) } }
            MarketSaveLink(title, enabled = !saver.busy, onClick = clickVideo)
        }
        // "Save all" appears only when the gallery and video links don't already cover a single
        // item.
        if (allItems.size > 1) MarketSaveLink("Скачать всё — ${allItems.size}", enabled = !saver.busy) { saver.save(allItems) }
        saver.progressText?.let { Text(it, fontSize = 12.sp, color = palette.inkSoft) }
    }
    // The lightbox action saves only the current photo; getOrNull ignores an index beyond the
    // list.
    viewIndex?.let { idx ->
        val downloadCurrent = remember<(Int) -> Unit>(photos, saver) {
            { i: Int -> photos.getOrNull(i)?.let { saver.save(listOf(MarketSaveItem(it, false))) } }
        }
        PhotoLightbox(photos, initialIndex = idx, onDismiss = { viewIndex = null }, onCurrentPageAction = downloadCurrent)
    }
    // Closing the player clears videoView, which removes the dialog.
    videoView?.let { v -> ChatVideoPlayerDialog(v) { videoView = null } }
}

/** Текст-ссылка «Скачать …» (сохранение в «…/Weltalio»). */
@Composable
fun MarketSaveLink(title: String, enabled: Boolean = true, onClick: () -> Unit) {
    val palette = Theme.palette
    // clip comes before clickable so the ripple stays inside the pill. When disabled, clicks are
    // blocked but the look does not change.
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(palette.accentTint, RoundedCornerShape(50))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Download, contentDescription = null, tint = palette.brick, modifier = Modifier.size(16.dp))
        Text(title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = palette.brick)
    }
}
