/*
 * Renders parts of a transfer screen in Compose: a four-segment stage track, a color and an icon
 * for a transfer state, a centered loading spinner and route points joined by a vertical line. The
 * same raw state strings drive the stage track, the color and the icon, and any string none of
 * them knows falls to a default branch. Colors come from Theme.palette, so the functions that read
 * it must run during composition.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.Theme

/**
 * The size of this list sets both the number of segments drawn and the reached count returned for
 * "completed".
 */
private val STAGES = listOf("Сборка", "К отправке", "В пути", "Принято")

// Number of fully reached stages and the index of the stage in progress, if any.
private fun stageOf(state: String): Pair<Int, Int?> = when (state) {
    "collecting" -> 0 to 0
    "awaiting_dispatch" -> 1 to 1
    "in_transit" -> 2 to 2
    "completed" -> STAGES.size to null
    else -> 0 to null
}

@Composable
internal fun TransferStageTrack(state: String) {
    val p = Theme.palette
    // Trace: "awaiting_dispatch" gives done = 1 and active = 1, so segment 0 is full accent,
    // segment 1 is accent at 0.45 alpha and segments 2 and 3 use the border color; "completed"
    // marks all four reached; "cancelled" or an unknown state gives 0 and null, so nothing is
    // highlighted.
    val (done, active) = stageOf(state)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        STAGES.forEachIndexed { i, label ->
            val reached = i < done; val cur = i == active
            // Weight 1f splits the row width equally among the stage columns after the 4dp gaps.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Box(Modifier.fillMaxWidth().height(5.dp).clip(CircleShape).background(
                    when { reached -> p.accent; cur -> p.accent.copy(alpha = 0.45f); else -> p.border },
                ),)
                // Reached and current stages share the stronger text style; maxLines = 1 keeps
                // every label on one line so the segments stay aligned.
                Text(label, color = if (reached || cur) p.ink else p.inkSoft, fontSize = 11.sp,
                    fontWeight = if (reached || cur) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1,)
            }
        }
    }
}

@Composable
private fun DocScreenHeader(title: String, onBack: () -> Unit) {
    DocTopBar(title, onBack)
}

@Composable
internal fun transferStateColor(state: String): Color = when (state) {
    "in_transit" -> Theme.palette.accent
    "completed" -> Theme.palette.success
    "cancelled" -> Theme.palette.danger
    else -> Theme.palette.warning
}

/**
 * Uses the same state keys as transferStateColor but needs no palette, so it can be called outside
 * composition.
 */
internal fun transferStateIcon(state: String): ImageVector = when (state) {
    "in_transit" -> Icons.Outlined.LocalShipping
    "completed" -> Icons.Default.Check
    "cancelled" -> Icons.Default.Close
    else -> Icons.Outlined.Inventory2
}

@Composable
fun LoadingRow() {
    val p = Theme.palette
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,) {
        CircularProgressIndicator(Modifier.size(20.dp), color = p.accent, strokeWidth = 2.dp)
    }
}

// The last point shows a pin and no connector line below it.
@Composable
internal fun TransferRoutePoint(label: String, value: String, last: Boolean) {
    val p = Theme.palette
    // Min intrinsic height gives the row the height of its taller child, which lets the left
    // column's fillMaxHeight, and the connector inside it, stretch to the text column's height.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(
                start = 14.dp,
                end = 14.dp,
                top = 10.dp,
                bottom = if (last) 10.dp else 0.dp
            )
    ) {
        Column(modifier = Modifier
            .width(20.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = if (last) Icons.Default.Place else Icons.Outlined.Circle,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = p.accent
            )
            if (!last) {
                // Weight 1f gives the line all column height left below the icon.
                Box(modifier = Modifier.width(2.dp).weight(1f).background(p.border))
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.weight(1f).padding(bottom = if (last) 0.dp else 12.dp)
        ) {
            Text(text = label, color = p.inkSoft, fontSize = 12.sp)
            Text(text = value, color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
