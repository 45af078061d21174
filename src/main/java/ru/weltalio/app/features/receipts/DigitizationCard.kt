/*
 * Shows one receipt's digitization record as a card, or a way to start one. The record loads once
 * per receipt id through DigitizationApi.load. Every later change goes through patch, which sends
 * a stage to DigitizationApi.patch and swaps in the record the server returns. The shared saving
 * flag blocks a second patch while one is running and shows a small spinner in the header. Metric
 * lays out each figure, and isOverdue picks the deadline colour.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * «Оцифровка» чека.
 * Показывает этап + баллы/позиции/оцифровщика/срок + цепочку этапов.
 * При canEdit — «Начать учёт» или переключение этапа.
 * Иначе — read-only. Нет записи → «Учёт не начат.»
 */
@Composable
fun DigitizationCard(container: AppContainer, receiptId: Int, canEdit: Boolean) {
    val theme = Theme.palette
    val scope = rememberCoroutineScope()
    // Keyed by receiptId, so opening another receipt drops the old record and shows the loading
    // spinner again until the new load finishes.
    var dig by remember(receiptId) { mutableStateOf<Digitization?>(null) }
    var loading by remember(receiptId) { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }

    LaunchedEffect(receiptId) {
        // Any load failure becomes null, so the card shows the not-started state rather than an
        // error. The loading flag is cleared in either case.
        dig = runCatching { DigitizationApi.load(container.apiClient, receiptId) }.getOrNull()
        loading = false
    }

    // While a request is running, further taps are ignored. If the call fails, the current record
    // stays on screen and saving is still cleared, so the user can try again.
    fun patch(stage: String) {
        if (saving) return
        saving = true
        scope.launch {
            runCatching { DigitizationApi.patch(container.apiClient, receiptId, stage) }
                .onSuccess { dig = it }
            saving = false
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\u041e\u0446\u0438\u0444\u0440\u043e\u0432\u043a\u0430", color = theme.inkSoft,
                fontFamily = AppFonts.serif, fontSize = 15.sp, modifier = Modifier.weight(1f))
            if (saving) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = theme.accent)
        }
        when {
            loading -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = theme.accent)
            dig == null && canEdit -> Text("\u041d\u0430\u0447\u0430\u0442\u044c \u0443\u0447\u0451\u0442 \u043e\u0446\u0438\u0444\u0440\u043e\u0432\u043a\u0438",
                color = theme.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { patch("photo") })
            dig == null -> Text("\u0423\u0447\u0451\u0442 \u043d\u0435 \u043d\u0430\u0447\u0430\u0442.",
                color = theme.inkSoft, fontSize = 12.sp)
            else -> {
                // Cannot be null here, because both null cases are handled by the branches above.
                val d = dig!!
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    Metric("\u0411\u0430\u043b\u043b\u044b", d.balls.toString())
                    Metric("\u041f\u043e\u0437\u0438\u0446\u0438\u0439", d.itemsCount.toString())
                    // An empty worker name hides the column instead of showing a blank value.
                    if (d.workerName.isNotEmpty()) Metric("\u041e\u0446\u0438\u0444\u0440\u043e\u0432\u0449\u0438\u043a", d.workerName)
                }
                // A null or empty deadline hides the line. Only the date part is shown, so a value
                // like yyyy-MM-ddTHH:mm appears as yyyy-MM-dd.
                d.deadline?.takeIf { it.isNotEmpty() }?.let { dl ->
                    val overdue = isOverdue(dl)
                    Text("\u0421\u0440\u043e\u043a: ${dl.take(10)}",
                        color = if (overdue) theme.danger else theme.inkSoft, fontSize = 12.sp)
                }
                // Цепочка этапов; при canEdit неактивный чип переключает этап.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
                ) {
                    // Chips follow the order of DigitizationApi.stages. The chip matching d.stage
                    // is highlighted and cannot be clicked, so patch never resends the current
                    // stage.
                    DigitizationApi.stages.forEach { (value, label) ->
                        val active = value == d.stage
                        Text(
                            label,
                            color = if (active) theme.onAccent else theme.ink,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.background(
                                if (active) theme.accent else theme.accentTint.copy(alpha = 0.5f),
                                RoundedCornerShape(50),
                            )
                                .clickable(enabled = canEdit && !active) { patch(value) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
                if (d.comment.isNotEmpty()) Text(d.comment, color = theme.inkSoft, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Shows a small muted label above a bold value. The value is held to one line so long worker names
 * don't stretch the row.
 */
@Composable
private fun Metric(label: String, value: String) {
    val theme = Theme.palette
    Column {
        Text(label, color = theme.inkSoft, fontSize = 11.sp)
        Text(value, color = theme.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1)
    }
}

// «Просрочено»: срок (первые 10 символов ISO) строго раньше сегодня.
private fun isOverdue(deadline: String): Boolean = try {
    // Uses the device's default time zone for today, so a deadline falling on today counts as not
    // overdue. Strings that fail to parse are caught and return false, which shows them in the
    // normal colour.
    LocalDate.parse(deadline.take(10)).isBefore(LocalDate.now())
} catch (e: Throwable) { false }
