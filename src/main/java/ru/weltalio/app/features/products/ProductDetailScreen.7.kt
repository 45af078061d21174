package ru.weltalio.app.features.products

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.components.copyable
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

// Draws one comment block: a title row with an optional edit action,
// then either the comment text or a placeholder that can be tapped when editable.
@Composable
private fun CommentCard(title: String, comment: String, editable: Boolean, onClick: () -> Unit) {
    val p = Theme.palette
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight makes the title take the leftover width, keeping the icon at the end.
            Text(
                title,
                Modifier.weight(1f),
                color = p.inkSoft,
                fontFamily = AppFonts.serif,
                fontSize = 15.sp,
            )
            if (editable) {
                // Clip comes before clickable so the ripple stays round. Padding after clickable
                // widens the touch area: 18dp icon plus 8dp each side gives 34dp.
                Icon(
                    imageVector = if (comment.isEmpty()) Icons.Default.AddCircleOutline else Icons.Default.Edit,
                    contentDescription = "Изменить",
                    tint = p.accent,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable(onClick = onClick)
                        .padding(8.dp)
                        .size(18.dp),
                )
            }
        }
        // Only the empty string counts as no comment, so whitespace-only text is shown as is.
        if (comment.isNotEmpty()) {
            // A filled comment can be copied, with the title passed to copyable, but tapping it
            // does not edit. Only the icon does.
            Text(
                comment,
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .copyable(comment, title),
                color = p.ink,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            )
        } else {
            // Tapping the placeholder is disabled when not editable. When editable, it calls the
            // same onClick as the icon, so an empty comment has two ways in.
            Text(
                if (editable) "Добавить комментарий" else "Нет комментария",
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = editable, onClick = onClick),
                color = p.inkSoft,
                fontSize = 16.sp,
                fontStyle = FontStyle.Italic,
            )
        }
    }
}
