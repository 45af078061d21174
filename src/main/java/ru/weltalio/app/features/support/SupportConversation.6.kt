package ru.weltalio.app.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.ui.theme.Theme

// One chat bubble: support messages sit on the left, the user's own on the right.
@Composable
private fun SupportBubble(
    client: ApiClient,
    dto: SupportMessageDto,
    onAttachmentClick: (path: String) -> Unit
) {
    val palette = Theme.palette
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (dto.fromSupport) Arrangement.Start else Arrangement.End
    ) {
        // The 40dp padding sits inside the 320dp limit and before the background, so it stays
        // transparent and keeps the bubble off the far side. The bubble is at most 280dp wide and
        // its content 256dp after the inner 12dp padding.
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .padding(
                    start = if (dto.fromSupport) 0.dp else 40.dp,
                    end = if (dto.fromSupport) 40.dp else 0.dp
                )
                .background(if (dto.fromSupport) palette.surface else palette.accentTint, shape)
                .border(1.dp, if (dto.fromSupport) palette.border else Color.Transparent, shape)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // weight(1f, fill = false) lets a long author name shrink and ellipsize so the
                // time always stays visible, while a short name keeps its natural width.
                Text(
                    text = (if (dto.fromSupport) "Поддержка · " else "") + dto.author,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (dto.fromSupport) palette.accent else palette.ink,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(text = SupportFormat.time(dto.createdAt), color = palette.inkSoft, fontSize = 11.sp)
            }
            // Attachment-only messages skip the body, leaving no blank line and no extra 6dp gap.
            if (dto.body.isNotEmpty()) {
                // Only the body is selectable for copying, not the header.
                SelectionContainer {
                    Text(text = dto.body, color = palette.ink, fontSize = 15.sp, lineHeight = 20.sp)
                }
            }
            for (attachment in dto.attachments) {
                SupportAttachmentRow(client, attachment, onAttachmentClick)
            }
        }
    }
}
