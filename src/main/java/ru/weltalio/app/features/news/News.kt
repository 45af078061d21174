/*
 * Renders one news item as a full-screen article: a top bar with a back button, then a scrolling
 * column with the title, the date and each content block in order. Text blocks become paragraphs.
 * Image blocks with one URL show a single picture, and blocks with several URLs show a swipeable
 * pager with page dots. Tapping any picture stores its URL in local state, which opens a photo
 * lightbox over the article until it is dismissed.
 */
package ru.weltalio.app.features.news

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.weltalio.app.ui.components.PhotoLightbox
import ru.weltalio.app.ui.components.cardShape
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/** Полноэкранная статья новости. */
@Composable
fun NewsDetailScreen(item: NewsItem, onBack: () -> Unit) {
    val p = Theme.palette
    // URL of the tapped picture. While it is non-null the lightbox at the end of this function is
    // shown, and null means no overlay.
    var lightbox by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(p.background)) {
        Row(
            Modifier.padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = p.accent)
            }
            Text(
                "Новость", color = p.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif
            )
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The title row is skipped when the title is empty, so the article then starts with
            // the date. Otherwise the emoji and the title are joined by two spaces.
            if (item.title.isNotEmpty()) {
                Text(
                    "${item.displayEmoji}  ${item.title}",
                    color = p.ink,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(
                    Icons.Filled.CalendarMonth,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = p.inkSoft
                )
                Text(item.displayDate, color = p.inkSoft, fontSize = 12.sp)
            }
            // Blocks render in list order. An image block whose URL list is empty draws nothing,
            // and a text block that is blank or whitespace-only is skipped.
            item.blocks.forEach { block ->
                if (block.isImage) {
                    val urls = block.resolvedImageUrls
                    // Example: one URL gives a plain image, and three URLs give a pager with three
                    // pages and three dots.
                    if (urls.size == 1) {
                        NewsImage(urls[0]) { lightbox = it }
                    } else if (urls.size > 1) {
                        // The page count comes from the lambda, so the pager has exactly as many
                        // pages as the block has URLs.
                        val pager = rememberPagerState { urls.size }
                        Column {
                            // The pager is 260dp tall while each image inside is 240dp.
                            HorizontalPager(state = pager, modifier = Modifier.height(260.dp)) { idx ->
                                NewsImage(urls[idx]) { lightbox = it }
                            }
                            // точки-индикатор
                            Row(
                                Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally)
                            ) {
                                // There is one dot per URL. The dot for the current page is full
                                // accent colour, and the others use 30% alpha.
                                urls.indices.forEach { i ->
                                    Box(
                                        Modifier.size(6.dp).background(
                                            if (i == pager.currentPage) p.accent else p.accent.copy(alpha = 0.30f),
                                            CircleShape
                                        )
                                    )
                                }
                            }
                        }
                    }
                } else if (block.text.isNotBlank()) {
                    Text(block.text, color = p.ink, fontSize = 15.sp)
                }
            }
        }
    }
    // Only the tapped URL is passed, at index 0, so the lightbox shows that single picture rather
    // than the whole gallery. Dismissing it resets the state to null and removes the overlay.
    lightbox?.let { src -> PhotoLightbox(listOf(src), 0, onDismiss = { lightbox = null }) }
}

/**
 * Image cell used for both single images and pager pages. It is cropped to fill 240dp at full
 * width and clipped to the card shape, with the border colour behind it. A click reports its own
 * URL back to the caller.
 */
@Composable
private fun NewsImage(src: String, onClick: (String) -> Unit) {
    AsyncImage(
        model = src,
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(240.dp)
            .clip(cardShape).background(Theme.palette.border)
            .clickable { onClick(src) },
        contentScale = ContentScale.Crop
    )
}
