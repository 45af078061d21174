package ru.weltalio.app.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.ui.theme.Theme

// This part of the support conversation screen draws the ticket's pipeline:
// the status steps as a row of labelled markers joined by line segments,
// plus a hint while the company has to answer.
@Composable
private fun SupportPipeline(dto: SupportTicketDto) {
    val p = Theme.palette
    val flow = SupportStatus.flow
    // A status missing from the flow gives null, so no step counts as done, reached or current and
    // every segment keeps the border colour.
    val current = flow.indexOf(dto.status).takeIf { it >= 0 }
    val pipeDesc = "Этапы работы по обращению: сейчас «${SupportStatus.label(dto.status)}»"
    // One spoken summary names the current stage. Because descendants are not merged, each step
    // label stays separately readable.
    Column(
        Modifier
            .fillMaxWidth()
            .background(p.surface, RoundedCornerShape(12.dp))
            .border(1.dp, p.border, RoundedCornerShape(12.dp))
            .semantics(mergeDescendants = false) { contentDescription = pipeDesc }
            .padding(horizontal = 6.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            flow.forEachIndexed { i, status ->
                val isCurrent = status == dto.status
                val done = current != null && i < current
                val reached = current != null && i <= current
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Node + the joining segments on both sides (none at the flow's ends).
                    Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        // At the first step this segment is transparent but still takes its
                        // weight, so every node stays centred in an equal-width column and
                        // adjacent segments meet.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(1.5.dp)
                                .background(if (i == 0) Color.Transparent else if (reached) p.accent.copy(alpha = 0.6f) else p.border),
                        )
                        Box(
                            Modifier
                                .size(18.dp)
                                .background(
                                    if (isCurrent) p.accent else if (done) p.accentTint else p.surface,
                                    CircleShape,
                                )
                                .border(1.5.dp, if (isCurrent || done) p.accent else p.border, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon has no description of its own; done-ness is conveyed by the
                            // colours and the container's summary.
                            if (done) Icon(Icons.Default.Check, null, Modifier.size(11.dp), tint = p.accent)
                        }
                        // The right segment uses done while the left uses reached. With current =
                        // 2, step 2's incoming segment is accented but its outgoing one is not.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(1.5.dp)
                                .background(if (i == flow.lastIndex) Color.Transparent else if (done) p.accent.copy(alpha = 0.6f) else p.border),
                        )
                    }
                    Text(
                        SupportStatus.label(status),
                        modifier = Modifier.padding(horizontal = 1.dp),
                        color = if (isCurrent) p.accent else if (done) p.ink else p.inkSoft,
                        fontSize = 10.sp,
                        fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        lineHeight = 13.sp,
                        maxLines = 2,
                    )
                }
            }
        }
        // This compares the raw status string rather than a flow index, so the hint also shows if
        // that status is absent from the flow.
        if (dto.status == "waiting_company") {
            Text(
                "Ждём ответа компании — этап продолжится после него.",
                modifier = Modifier.padding(horizontal = 6.dp),
                color = p.warning, fontSize = 12.sp,
            )
        }
    }
}
