/*
 * Builds the dashboard home pieces: a carousel page that hands one page of metric cards and the
 * loaded stats to TodayCard, the list of home rows with a market badge, query submission from the
 * search field, a dismiss helper, and a glass-card navigation row. Callers own every MutableState
 * passed in, and the code reads and writes them only through the readX and writeX helpers.
 */
package ru.weltalio.app.features.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.core.store.DashboardStats
import ru.weltalio.app.ui.components.ChevronIcon
import ru.weltalio.app.ui.components.IconBubble
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

// ───────────── Home menu ─────────────

@Composable
internal fun TodayCarouselPage(
    cards: List<List<TodayMetric>>,
    statsState: MutableState<DashboardStats?>,
    loadingState: MutableState<Boolean>,
    extrasState: MutableState<Map<TodayMetric, Int>>,
    page: Int,
) {
    // nums stays null until stats arrive, and TodayCard receives it as is.
    val nums = readStats(statsState)
    // Loading only while no stats have arrived yet
    val loading = readFlag(loadingState) && readStats(statsState) == null
    // getOrNull keeps an out-of-range page from throwing: with two card lists, page 3 renders an
    // empty card.
    TodayCard(
        nums, loading, cards.getOrNull(page) ?: emptyList(),
        readMetrics(extrasState),
    )
}

@Composable
internal fun homeRows(
    list: List<HomeTile>,
    onNavigate: (HomeRoute) -> Unit,
    marketBadge: MutableIntState,
    scannerOpen: MutableState<Boolean>,
) {
    // An empty list draws nothing, so list.last() is never reached on it.
    for (tile in list) {
        // Only the MARKET tile shows the badge count. The divider check uses equality, so a
        // repeated tile equal to the last one also loses its divider.
        HomeRow(
            tile = tile,
            badge = if (tile == HomeTile.MARKET) readCount(marketBadge) else 0,
            showDivider = tile != list.last(),
            onClick = {
                openTile(onNavigate, scannerOpen, tile)
            },
        )
    }
}

/**
 * The keyboard and focus are always dropped, even for blank input. "  abc " is stored as "abc" in
 * scannedCode and the field is cleared, while whitespace-only input stays in the field untouched.
 */
internal fun submitQuery(
    controller: SoftwareKeyboardController?,
    manager: FocusManager,
    query: MutableState<String>,
    scannedCode: MutableState<String?>,
) {
    controller?.hide()
    manager.clearFocus()
    val trimmed = readQuery(query).trim()
    if (trimmed.isNotEmpty()) {
        writeQuery(scannedCode, trimmed)
        writeInput(query, "")
    }
}

internal fun dismissThen(
    action: () -> Unit,
    flag: MutableState<Boolean>,
) {
    // The flag is cleared before action runs, so the dismissal still holds if action throws.
    writeFlag(flag, false)
    action()
}

// ───────────── Navigation pieces ─────────────

@Composable
internal fun NavRow(
    tile: HomeTile,
    i: Int,
    modifier: Modifier = Modifier,
    function: () -> Unit,
) {
    val palette = Theme.palette
    Row(
        modifier = modifier
            .fillMaxWidth()
            .glassCard()
            .clickable(onClick = function)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBubble(
            tile.icon,
            tile.iconTintColor(),
            tile.bubbleColor(),
            38.dp,
            18.dp,
        )
        // weight(1f) gives the text column the leftover width, which keeps the badge and chevron
        // at the right edge and lets long titles ellipsize.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            Text(
                tile.title,
                color = palette.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                tile.subtitle,
                color = palette.inkSoft,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The count shows only when positive, so zero or negative counts draw nothing.
        // RoundedCornerShape(50) is 50 percent, which makes a pill.
        if (i > 0) {
            Text(
                i.toString(),
                modifier = Modifier
                    .background(palette.brick, RoundedCornerShape(50))
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        ChevronIcon()
    }
}
