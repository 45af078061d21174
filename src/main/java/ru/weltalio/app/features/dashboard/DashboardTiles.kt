/*
 * Draws two kinds of dashboard cards on the shared glass card style, taking colours from
 * Theme.palette. NavTile is a tappable tile: an icon bubble, an optional count badge pushed to the
 * right, a title and a subtitle. MetricCard is a tile that cannot be tapped: an icon, then either
 * a spinner or a large value, then a label. Both hold no state, and the caller supplies all data
 * and the click handler.
 */
package ru.weltalio.app.features.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.IconBubble
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

@Composable
internal fun NavTile(tile: HomeTile, badgeCount: Int, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val p = Theme.palette
    Column(
        modifier = modifier
            .glassCard()
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconBubble(
                icon = tile.icon,
                tint = tile.iconTintColor(),
                bg = tile.bubbleColor(),
                size = 34.dp, iconSize = 16.dp
            )
            // The weighted spacer takes the leftover width, so the badge sits at the far right of
            // the row.
            Spacer(Modifier.weight(1f))
            // Only positive counts show a badge, so zero or negative shows none; the number is not
            // capped, so 120 shows as "120".
            if (badgeCount > 0) {
                Text(
                    badgeCount.toString(),
                    color = Color.White,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(p.brick, RoundedCornerShape(50))
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                )
            }
        }
        // The title is cut to one line and the subtitle to two, each ending in an ellipsis.
        Text(
            tile.title,
            color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Text(
            tile.subtitle,
            color = p.inkSoft, fontSize = 11.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
internal fun MetricCard(modifier: Modifier, value: String, label: String, icon: ImageVector, tint: Color, loading: Boolean) {
    val p = Theme.palette
    Column(
        modifier = modifier.glassCard().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A null contentDescription leaves the icon out of accessibility output, so the label
        // below carries the meaning.
        Icon(
            icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(16.dp)
        )
        // While loading, the spinner takes the value's place and the label still shows; a long
        // value is clipped to one line with no ellipsis.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = tint, strokeWidth = 2.dp)
        else Text(
            value,
            color = p.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Text(
            label,
            color = p.inkSoft, fontSize = 11.sp,
            maxLines = 1
        )
    }
}
