/*
 * Draws one thumbnail in a lazy list of queued shots, with a small corner button that removes that
 * shot from shared state. The class reads shots from items by index and is handed two MutableState
 * values: busy hides the button, and photos is the list the click rewrites.
 */
package ru.weltalio.app.features.receipts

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import androidx.compose.runtime.MutableState
import ru.weltalio.app.ui.theme.ThemePalette

internal class ProductCreateScreenItem(
    private val items: List<QueuedShot>,
    private val palette: ThemePalette,
    private val busy: MutableState<Boolean>,
    private val photos: MutableState<List<QueuedShot>>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val s = items[index]
        Box {
            // A height of 96dp at a 4:3 ratio gives a width of 128dp. Crop fills that box before
            // the rounded clip is applied.
            AsyncImage(
                model = s.uri,
                contentDescription = null,
                modifier = Modifier
                    .height(96.dp)
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(palette.background),
                contentScale = ContentScale.Crop,
            )
            // Reading busy.value during composition makes the button appear or disappear whenever
            // busy changes.
            if (!busy.value) {
                // Removal matches by identity (!==), so tapping b in [a, b, c] leaves [a, c]. Only
                // photos is changed here, and items is left as it is.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(palette.background)
                        .clickable { photos.value = photos.value.filter { it !== s } },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Close, "Убрать снимок", Modifier.size(14.dp), tint = palette.ink)
                }
            }
        }
    }
}
