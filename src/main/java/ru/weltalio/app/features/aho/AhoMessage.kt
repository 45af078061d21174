/*
 * Draws a fixed-layout message block from an icon and two strings, taking every color from the app
 * theme's palette.
 */
package ru.weltalio.app.features.aho

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.Theme

// Centered icon with a title and a subtitle below it.
@Composable
internal fun AhoMessage(vector: ImageVector, title: String, subtitle: String) {
    // Read once so the icon and subtitle share the softer ink color while the title uses the
    // stronger one.
    val palette = Theme.palette
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it and rely on the two texts.
        Icon(vector, null, modifier = Modifier.size(40.dp), tint = palette.inkSoft)
        Text(title, color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // The column centers each Text's box; textAlign also centers the lines inside the subtitle
        // when it wraps.
        Text(subtitle, color = palette.inkSoft, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}
