package ru.weltalio.app.features.products

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.weltalio.app.ui.theme.Theme

// Photo gallery of the product detail screen. It draws an empty placeholder when there
// are no photos, otherwise a swipeable pager with overlay buttons and a page indicator.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PhotoGallery(
    urls: List<String>, onTap: (Int) -> Unit,
    onDownload: (() -> Unit)? = null, onEdit: (() -> Unit)? = null
) {
    val pal = Theme.palette
    // Returning early here means the pager below is never built with zero pages.
    if (urls.isEmpty()) {
        // Empty placeholder — a tappable "add photo" target when the caller can edit.
        Box(Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(20.dp))
            .background(pal.accentTint.copy(alpha = 0.7f), RoundedCornerShape(20.dp))
            .drawBehind {
                // The dashed outline uses 6dp dashes and 5dp gaps and is drawn after the tinted
                // background, so it lies on top of the fill.
                drawRoundRect(
                    pal.accent.copy(alpha = 0.25f), cornerRadius = CornerRadius(20.dp.toPx()),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(6.dp.toPx(), 5.dp.toPx())
                        )
                    )
                )
            }
            .clickable(enabled = onEdit != null) { onEdit?.invoke() },
            contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.PhotoCamera, null,
                    tint = pal.accent, modifier = Modifier.size(34.dp))
                Text(if (onEdit != null) "Добавить фото" else "Фото нет", fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (onEdit != null) pal.accent else pal.inkSoft)
            }
        }
        return
    }
    // The pager state exists only in the non-empty branch, so going from no photos back to some
    // starts again at page 0. The count is read through a lambda, so the pager follows changes in
    // list size.
    val state = rememberPagerState(pageCount = { urls.size })
    Column(horizontalAlignment = Alignment.Start) {
        Box(Modifier.fillMaxWidth().height(280.dp).clip(RoundedCornerShape(20.dp))) {
            // Each page's tap reports its own index, not currentPage, so onTap gets the photo that
            // was touched.
            HorizontalPager(state, Modifier.fillMaxSize()) { page ->
                AsyncImage(model = urls[page], contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().background(pal.border)
                        .clickable { onTap(page) })
            }
            // Horizontal row of overlay buttons at the bottom end: download first
            // (leftmost), edit second (rightmost). Each label shows its action.
            Row(Modifier.align(Alignment.BottomEnd).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                if (onDownload != null)
                    // The label includes the photo count, for example "Скачать фото — 3" for three
                    // URLs.
                    PhotoOverlayButton(Icons.Default.Download, "Скачать фото — ${urls.size}",
                        onDownload)
                if (onEdit != null)
                    PhotoOverlayButton(Icons.Default.AddPhotoAlternate, "Редактировать фотографии",
                        onEdit)
            }
        }
        // The dots and counter appear only for two or more photos, since a single photo has
        // nothing to page through.
        if (urls.size > 1) Box(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            Row(Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically) {
                // There is one dot per URL, and only the dot matching currentPage uses the accent
                // colour.
                for (i in urls.indices) Box(Modifier.size(6.dp)
                    .background(if (i == state.currentPage) pal.accent else pal.inkSoft.copy(alpha = 0.3f), CircleShape))
            }
            // The counter is 1-based, so page index 0 of three photos shows "1/3".
            Text("${state.currentPage + 1}/${urls.size}", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                color = pal.inkSoft, modifier = Modifier.align(Alignment.CenterEnd))
        }
    }
}
