/*
 * Shows news items as a swipeable card carousel that advances itself on a timer and passes taps to
 * onClick. The pager state is shared by three parts: the pager itself, the auto-advance loop, and
 * the dot row beneath it. The loop reads the current page, computes the next one and launches a
 * scroll, while the dots read the same state to highlight the visible page.
 */
package ru.weltalio.app.features.dashboard

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.weltalio.app.features.news.NewsItem
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.components.cardShape
import ru.weltalio.app.ui.theme.Theme

@Composable
internal fun NewsCarousel(news: List<NewsItem>, onClick: (NewsItem) -> Unit) {
    val palette = Theme.palette
    // The page count is a lambda, so the pager reads news.size whenever it needs it rather than
    // capturing it once; an empty list composes no pages.
    val pagerState = androidx.compose.foundation.pager.rememberPagerState(pageCount = { news.size })
    // Scrolls run in this composition-bound scope, so the timer loop does not wait out each 600 ms
    // animation and ticks every 3.5 s from one launch to the next.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Auto-advances to the next slide every 3.5 s, wrapping around after the last one.
    androidx.compose.runtime.LaunchedEffect(news.size) {
        // With zero or one item there is nothing to rotate to, and the early return also avoids a
        // modulo by zero. The effect restarts only when the item count changes, not when the
        // contents change.
        if (news.size <= 1) return@LaunchedEffect
        while (true) {
            delay(3500)
            // With 4 items on page 3, (3 + 1) % 4 gives 0, so the carousel returns to the first
            // slide; a manual swipe moves where the next step starts.
            val next = (pagerState.currentPage + 1) % news.size
            scope.launch {
                pagerState.animateScrollToPage(
                    next,
                    animationSpec = tween(durationMillis = 600, easing = LinearOutSlowInEasing),
                )
            }
        }
    }

    Column(horizontalAlignment = Alignment.Start) {
        androidx.compose.foundation.pager.HorizontalPager(state = pagerState) { page ->
            val item = news[page]
            // The clip comes before clickable, so the tap ripple stays inside the card shape.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(palette.accentTint.copy(alpha = 0.6f), cardShape)
                    .border(1.dp, palette.accent.copy(alpha = 0.25f), cardShape)
                    .clickable { onClick(item) }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(item.displayEmoji, fontSize = 20.sp)
                // Weight 1f gives the text column all the width left between the emoji and the
                // chevron.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // An empty title or preview is skipped entirely, so no blank line or extra
                    // spacing is left; each text is cut to two lines.
                    if (item.title.isNotEmpty()) Text(item.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = palette.ink, maxLines = 2)
                    if (item.previewText.isNotEmpty()) Text(item.previewText, fontSize = 14.sp, color = palette.ink, maxLines = 2)
                    Text(item.displayDate, fontSize = 11.sp, color = palette.inkSoft)
                }
                ChevronIcon()
            }
        }

        // Pager indicators — small dots beneath the carousel.
        if (news.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // There is one dot per item; only the dot at currentPage is full accent, and the
                // rest use 30% alpha.
                repeat(news.size) { i ->
                    Box(
                        Modifier
                            .size(6.dp)
                            .background(
                                if (i == pagerState.currentPage) palette.accent else palette.accent.copy(alpha = 0.3f),
                                androidx.compose.foundation.shape.CircleShape,
                            ),
                    )
                }
            }
        }
    }
}
