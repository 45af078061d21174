package ru.weltalio.app.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

@Composable
private fun SupportHead(model: SupportModel, ticket: SupportTicketDto) {
    val palette = Theme.palette
    val haptics = rememberHaptics()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SupportStatusBadge(ticket.status)
            Text("№${ticket.number} · ${SupportCategory.label(ticket.category)}", color = palette.inkSoft, fontSize = 12.sp)
        }
        Text(ticket.title, color = palette.ink, fontSize = 23.sp, fontWeight = FontWeight.Bold, fontFamily = AppFonts.serif, lineHeight = 28.sp)
        Text(creatorLine(ticket), color = palette.inkSoft, fontSize = 12.sp, lineHeight = 16.sp)
        Text("Ответственный: ${ticket.assignedName ?: "Не назначен"}", color = palette.inkSoft, fontSize = 12.sp)
        // The close action is offered only while the ticket is open, so a closed ticket has no
        // button here.
        if (!ticket.closed) {
            Box(Modifier.padding(top = 4.dp)) {
                // While a save is pending, the label changes and !model.pending goes in as the
                // second argument, which keeps taps from starting another toggle.
                val label = if (model.pending) "Сохраняем…" else "Отметить готовым"
                SupportOutlineButton(label, !model.pending, { haptics.tap(); model.toggleClosed() })
            }
        }
    }
}

// Joins the non-empty creator details and the creation time with a middle dot.
private fun creatorLine(t: SupportTicketDto): String = buildList {
    // The name and time are added even when empty; the final filter drops empty entries, so no
    // doubled separator appears.
    add(t.creatorName)
    if (t.creatorPosition.isNotEmpty()) add(t.creatorPosition)
    // Position empty and department "X" give "Name · отдел: X · time".
    if (t.creatorDepartment.isNotEmpty()) add("отдел: ${t.creatorDepartment}")
    add(SupportFormat.time(t.createdAt))
}.filter { it.isNotEmpty() }.joinToString(" · ")
