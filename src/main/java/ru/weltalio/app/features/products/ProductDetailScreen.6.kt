package ru.weltalio.app.features.products

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.Theme

// Banner drawn for a deleted card, with its icon, title, deletion date and note.
@Composable
private fun DeletedCardBanner(deletedAt: String?) {
    val p = Theme.palette
    // Top alignment keeps the icon level with the title when the text wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.brickSoft, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The null content description leaves the icon to decoration, since the title text already
        // says the card is deleted.
        Icon(Icons.Default.Delete, null, tint = p.brick, modifier = Modifier.size(20.dp))
        // weight(1f) gives the column the width left after the icon, so long text wraps instead of
        // pushing past the banner edge.
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
            Text(
                "Карточка удалена — только просмотр",
                color = p.brick, fontWeight = FontWeight.Bold, fontSize = 15.sp
            )
            // When ProductLabels.deletedDate returns null, the date line is left out and the title
            // sits directly above the note.
            ProductLabels.deletedDate(deletedAt)?.let {
                Text(
                    "Удалена $it", color = p.ink, fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp
                )
            }
            Text(
                "Править, фотографировать, печатать и продавать её нельзя. " +
                    "Кто и когда удалил — в «Истории изменений» внизу.",
                color = p.inkSoft, fontSize = 12.sp
            )
        }
    }
}
