/*
 * Shared composables for the scan screens: a top bar row with a close button and a title, and a
 * rounded photo thumbnail. The thumbnail fetches the first photo's bytes through AhoApi with the
 * container's apiClient and decodes them off the main thread. It keeps the resulting bitmap in
 * remembered state keyed by item and photo ids. Both read their colours from Theme.palette.
 */
package ru.weltalio.app.features.aho

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

// A top bar with a text button and a single-line title.
@Composable
internal fun AhoTopBar(title: String, onBack: () -> Unit, closeText: String = "Закрыть") {
    val p = Theme.palette
    Row(
        Modifier.padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        TextButton(onClick = onBack) {
            Text(closeText, color = p.accent)
        }
        // With maxLines = 1 and the default overflow, a long title is clipped rather than wrapped.
        Text(title, fontFamily = AppFonts.serif, color = p.ink, fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

// A photo thumbnail that loads the item's first photo once per item and photo;
// shows a placeholder icon while there is no image or loading failed.
@Composable
internal fun AhoThumb(container: AppContainer, item: AhoItem, size: Dp) {
    val p = Theme.palette
    val photo = item.photos.firstOrNull()
    // Keying remember on both ids resets bmp to null when the item or its first photo changes, so
    // the old image is not shown while the new one loads.
    var bmp by remember(item.id, photo?.id) { mutableStateOf<ImageBitmap?>(null) }
    // An item with no photos launches no effect, so bmp stays null and the placeholder is shown.
    if (photo != null) {
        LaunchedEffect(item.id, photo.id) {
            // runCatching turns any failure into null, so the placeholder is shown. That covers
            // network errors and a null from decodeByteArray on unreadable bytes, which makes the
            // asImageBitmap call throw.
            bmp = runCatching {
                val bytes = AhoApi.photo(container.apiClient, item.id, photo.id)
                withContext(Dispatchers.Default) {
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
                }
            }.getOrNull()
        }
    }
    val shape = RoundedCornerShape(12.dp)
    if (bmp != null) {
        // The !! is needed because a delegated var is not smart-cast after the null check.
        Image(bitmap = bmp!!, contentDescription = "Фото",
            contentScale = ContentScale.Crop, modifier = Modifier.size(size).clip(shape))
    } else {
        Box(Modifier.size(size).clip(shape).background(p.accentTint, shape), contentAlignment = Alignment.Center) {
            // The icon is scaled to the box, e.g. 64.dp gives about 26.9.dp.
            Icon(Icons.Default.Build, null, tint = p.accent, modifier = Modifier.size(size * 0.42f))
        }
    }
}
