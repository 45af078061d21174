package ru.weltalio.app.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.Theme

// Task card: heading, task text and, once the ticket is closed, an archived note.
@Composable
private fun SupportTask(dto: SupportTicketDto) {
    val palette = Theme.palette
    // Background is applied before padding, so the rounded tint covers the 14dp inset too. Closed
    // tickets swap the accent tint for the border colour at 35% alpha.
    val modifier = Modifier
        .fillMaxWidth()
        .background(
            color = if (dto.closed) palette.border.copy(alpha = 0.35f) else palette.accentTint,
            shape = RoundedCornerShape(12.dp),
        )
        .padding(14.dp)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "Что делаем",
            color = palette.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = dto.taskText,
            color = palette.ink,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        // Open tickets show only the heading and task text, and spacedBy adds no trailing gap.
        if (dto.closed) {
            Text(
                text = "Готово · задача в архиве",
                color = palette.inkSoft,
                fontSize = 12.sp,
            )
        }
    }
}
