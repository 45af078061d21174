/*
 * Shows a modal bottom sheet where the user picks one of a product's photos, asks the server to
 * read part numbers from it, and then sends a chosen result to the caller as either the number or
 * the cross. Four pieces of local state drive the sheet: the selected photo id, a running flag,
 * the candidate list and an error text. The recognise button resets the candidates and error,
 * starts a job through OcrNumberApi, waits for its result in a coroutine and then fills either the
 * candidates or the error. Each candidate card hands its number to onPickNumber or onPickCross and
 * then calls onDismiss.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import kotlinx.coroutines.launch

import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

// Шторка выбора фото и распознавания номера: сервер возвращает кандидатов со score,
// тап по кандидату заполняет номер или кросс и закрывает шторку.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OcrNumberSheet(
    container: AppContainer,
    productId: Int,
    photos: List<ProductPhoto>,
    onDismiss: () -> Unit,
    onPickNumber: (String) -> Unit,
    onPickCross: (String) -> Unit,
) {
    val colors = Theme.palette
    val scope = rememberCoroutineScope()
    // Starts on the first photo's id, or null when the list is empty, which keeps the button
    // disabled. The remember has no key, so a new photos list does not reset the selection.
    var selectedId by remember { mutableStateOf(photos.firstOrNull()?.id) }
    // True while a recognition request is in flight. It disables the button and swaps its label
    // for a spinner.
    var running by remember { mutableStateOf(false) }
    // Cleared at the start of each run, so cards from the previous photo never sit next to a new
    // error.
    var candidates by remember { mutableStateOf<List<OcrCandidate>>(emptyList()) }
    // Only one message is shown at a time, and it is overwritten by each outcome.
    var error by remember { mutableStateOf<String?>(null) }

    // Dismissing the sheet by swipe or scrim goes through the same onDismiss as the Закрыть
    // button.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surface) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) {
                    Text("Закрыть", color = colors.accent)
                }
                Text(
                    "Номер с фото",
                    color = colors.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = AppFonts.serif,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
                // Calls the private no-argument Spacer below, not the foundation one. Its 48 dp
                // width matches the close button on the left, so the weighted title stays visually
                // centred.
                Spacer()
            }

            Text("Выберите фото, где виден номер", color = colors.inkSoft, fontSize = 12.sp)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The thumbnail's border shows the selection: 2 dp in the accent colour for the
                // selected photo, 1 dp in the border colour for the others. Tapping a thumbnail
                // only changes selectedId and does not start recognition.
                photos.forEach { p ->
                    val sel = selectedId == p.id
                    // The photo's effectiveUrl is turned into a full address through
                    // ApiConfig.mediaUrl before loading.
                    AsyncImage(
                        model = ApiConfig.mediaUrl(p.effectiveUrl),
                        contentDescription = null,
                        modifier =
                            Modifier
                                .size(92.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(colors.background)
                                .border(
                                    if (sel) 2.dp else 1.dp,
                                    if (sel) colors.accent else colors.border,
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable { selectedId = p.id },
                        contentScale = ContentScale.Crop,
                    )
                }
            }

            // With no selection the handler returns at once. The enabled flag already blocks that
            // case, along with repeated taps while running.
            Button(
                onClick = {
                    val pid = selectedId ?: return@Button
                    running = true
                    error = null
                    candidates = emptyList()
                    scope.launch {
                        // The job name returned by start is the only link to waitForResult. Any
                        // exception from either call lands in onFailure and is shown through
                        // humanized.
                        runCatching {
                            val name = OcrNumberApi.start(container.apiClient, productId, pid)
                            OcrNumberApi.waitForResult(container.apiClient, name)
                        }.onSuccess { res ->
                            if (res.status == "done") {
                                // A done status with an empty list sets the hint message, and the
                                // candidate section stays hidden because the list is empty.
                                candidates = res.candidates
                                if (res.candidates.isEmpty()) error = "Номер не распознан — попробуйте фото крупнее или другое."
                            } else {
                                // Any status other than "done" is treated as a failure, and the
                                // server's own error text is used when present.
                                error = res.error ?: "Распознавание не удалось"
                            }
                        }.onFailure { error = humanized(it) }
                        // Runs after both the success and the failure branch, so the button is
                        // enabled again whatever the outcome.
                        running = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedId != null && !running,
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent),
            ) {
                // The spinner replaces the label inside the same button, so the button keeps its
                // width while a run is in progress.
                if (running) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.onAccent, strokeWidth = 2.dp)
                } else {
                    Text("Распознать", fontWeight = FontWeight.SemiBold)
                }
            }
            // Any non-null error is shown under the button until the next run clears it.
            error?.let { Text(it, color = colors.danger, fontSize = 12.sp) }

            if (candidates.isNotEmpty()) {
                Text("Найденные номера", color = colors.inkSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                candidates.forEach { c ->
                    Column(
                        modifier = Modifier.fillMaxWidth().glassCard().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(c.number, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                            // The badge appears only for numbers the server marks as known, and it
                            // shows their occurrence count.
                            if (c.known) StatusBadge("в базе ×${c.occurrences}", colors.success)
                            // The score is treated as a fraction and truncated, not rounded: a
                            // score of 0.876 gives 87.6 and is shown as 87%.
                            Text("${(c.score * 100).toInt()}%", color = colors.inkSoft, fontSize = 11.sp, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                        }
                        // Car names are joined with " · " and cut to two lines. Nothing is shown
                        // when the list is empty.
                        if (c.cars.isNotEmpty()) Text(c.cars.joinToString(" · "), color = colors.inkSoft, fontSize = 11.sp, maxLines = 2)
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                            Text(
                                "В номер",
                                color = colors.accent,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier =
                                    Modifier.clickable {
                                        // The caller receives the number first, and only then is
                                        // the sheet closed.
                                        onPickNumber(c.number)
                                        onDismiss()
                                    },
                            )
                            Text(
                                "В кросс",
                                color = colors.accent,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier =
                                    Modifier.clickable {
                                        // Same order as the number action, but the value goes to
                                        // the cross callback instead.
                                        onPickCross(c.number)
                                        onDismiss()
                                    },
                            )
                        }
                    }
                }
            }
        }
    }
}

// Пустое место справа от заголовка, уравновешивающее кнопку «Закрыть».
@Composable
private fun Spacer() {
    // Fixed 48 dp square. Its width must stay equal to the close button's width, or the title
    // drifts off centre.
    Spacer(Modifier.size(48.dp))
}
