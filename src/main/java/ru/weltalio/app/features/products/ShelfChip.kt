/*
 * Draws a shelf code as a small pill with an icon and monospaced text, and draws nothing for an
 * empty code. The shown text goes through ShelfCodeParser.normalize, so a digit run like
 * 0115010106 appears as 01-15-01-01-06.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.Theme

@Composable
fun ShelfChip(code: String) {
    // Only an exactly empty code is skipped; a code of spaces still draws a chip whose text trims
    // to empty.
    if (code.isEmpty()) return
    val palette = Theme.palette
    // RoundedCornerShape(50) is a percent, giving fully round ends; background comes before
    // padding, so the tint also fills the padded area.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier =
            Modifier
                .background(palette.accentTint, RoundedCornerShape(50))
                .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        // The null contentDescription leaves the text as the only thing read out.
        Icon(
            imageVector = Icons.Default.Inventory2,
            contentDescription = null,
            tint = palette.accent,
            modifier = Modifier.size(11.dp),
        )
        Text(
            text = ShelfCodeParser.normalize(code),
            color = palette.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
    }
}
