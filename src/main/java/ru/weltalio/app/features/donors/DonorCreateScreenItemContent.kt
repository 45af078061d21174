/*
 * Renders one entry of a lazy list of photos awaiting upload. Invoke takes an index, looks up that
 * photo and draws it with PendingPhotoThumb. When busy is false, a remove button writes a new list
 * into the shared MutableState without the tapped photo. Anything reading that state then
 * recomposes with the shorter list.
 */
package ru.weltalio.app.features.donors

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * The items list is fixed when the object is built, while removal reads photosState.value at click
 * time, so a tap filters whatever list the state holds at that moment.
 */
@Suppress("FunctionName")
internal class DonorCreateScreenItemContent(
    private val items: List<PendingPhoto>,
    private val palette: ThemePalette,
    private val busy: Boolean,
    private val photosState: MutableState<List<PendingPhoto>>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val photo = items[index]
        PendingPhotoThumb(photo, enabled = !busy) {
            // Keys are compared by reference (===), so only entries holding the exact same key
            // object are dropped; for [a, b, c], tapping b stores [a, c].
            photosState.value = photosState.value.filterNot { it.key === photo.key }
        }
    }
}

/** A photo waiting for upload: its thumbnail, with a button that removes it while [enabled]. */
@Composable
internal fun PendingPhotoThumb(photo: PendingPhoto, enabled: Boolean, onRemove: () -> Unit) {
    val palette = Theme.palette
    Box(modifier = Modifier) {
        // With a 96dp height and a 4:3 ratio the thumbnail is 128dp wide; Crop fills that rounded
        // rectangle, and the surface colour is painted beneath the image.
        AsyncImage(
            model = photo.uri, contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .height(96.dp)
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(10.dp))
                .background(palette.surface)
        )
        // удалить фото
        if (enabled) {
            // Shown only when enabled, so photos cannot be removed while busy.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(palette.background)
                    .clickable(onClick = onRemove),
                contentAlignment = Alignment.Center
            ) {
                // The 14dp icon sits centred in the 22dp circle, and its contentDescription labels
                // the button for accessibility services.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Убрать снимок", tint = palette.ink,
                    modifier = Modifier.size(14.dp)
                )
            }
        }
    }
}
