package ru.weltalio.app.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.Theme

/**
 * One chip per attached file, in list order, wrapping onto new rows as width runs out.
 */
@Composable
fun SupportFileChips(state: SupportFilesState, locked: Boolean, modifier: Modifier = Modifier) {
    val palette = Theme.palette
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        state.files.forEach { file ->
            Row(
                Modifier.height(30.dp)
                    .background(palette.accentTint, RoundedCornerShape(50))
                    .padding(start = 10.dp, end = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Middle ellipsis trims the name's centre, so the size suffix at the end stays
                // visible within the 220dp cap.
                Text(
                    "${file.name} · ${SupportFormat.size(file.bytes.size)}",
                    modifier = Modifier.widthIn(max = 220.dp),
                    color = palette.ink,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.MiddleEllipsis
                )
                // Removal assigns a new filtered list rather than editing in place, and drops
                // every file sharing this key. While locked the chip stays visible but cannot be
                // removed.
                Box(
                    Modifier.size(26.dp).clip(CircleShape)
                        .clickable(enabled = !locked) { state.files = state.files.filter { it.key != file.key } }
                        .semantics { contentDescription = "Убрать ${file.name}" },
                    contentAlignment = Alignment.Center
                ) {
                    // Null description because the enclosing Box already announces "Убрать
                    // <name>". A second label would be read twice.
                    Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(13.dp), tint = palette.inkSoft)
                }
            }
        }
    }
}
