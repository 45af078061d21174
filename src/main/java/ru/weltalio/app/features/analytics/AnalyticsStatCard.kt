/*
 * Builds a compact statistic tile as a Column styled by the shared glassCard modifier and padded
 * 12dp, with 8dp gaps between its children.
 */
package ru.weltalio.app.features.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

// Glass card with a tinted icon, a bold one-line value and a one-line caption.
@Composable
internal fun StatCard(modifier: Modifier, value: String, label: String, icon: ImageVector, tint: Color) = Column(modifier.glassCard().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // The null content description marks the icon as decorative for accessibility services, so
    // only the texts are announced.
    Icon(icon, null, modifier = Modifier.size(16.dp), tint = tint)
    // With maxLines of 1 on both texts, a long value or label is cut off instead of making the
    // card taller.
    Text(value, color = Theme.palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1); Text(label, color = Theme.palette.inkSoft, fontSize = 11.sp, maxLines = 1)
}
