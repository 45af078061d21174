/*
 * Renders one clickable recipient row of the forward list. Tapping it launches a coroutine that
 * forwards msg to that recipient through TeamApi. The shared sending flag disables every row while
 * a request runs, and errorMessage holds the failure text. Clearing forwardFor on success closes
 * the dialog.
 */
package ru.weltalio.app.features.team

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Строка списка получателей при пересылке сообщения:
 * items[idx] — пара (ключ получателя, подпись).
 */
@Composable
internal fun TeamChatItemContent(
    items: List<Pair<String, String>>,
    idx: Int,
    palette: ThemePalette,
    sending: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    msg: TeamMessage,
    container: AppContainer,
    errorMessage: MutableState<String?>,
    forwardFor: MutableState<TeamMessage?>,
) {
    val (targetKey, targetTitle) = items[idx]
    val ink = palette.ink
    // Reading the flag during composition makes the rows recompose and re-enable when it changes.
    val isSending = sending.value
    Text(
        text = targetTitle,
        color = ink,
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isSending) {
                coroutineScope.launch {
                    // Raising the flag before the request disables all rows while it runs, and the
                    // old error is cleared for the new attempt.
                    sending.value = true
                    errorMessage.value = null
                    // Пересылка выбранному получателю; при успехе диалог закрывается.
                    runCatching { TeamApi.forwardMessage(container.apiClient, msg, targetKey) }
                        .onSuccess { forwardFor.value = null }
                        .onFailure { errorMessage.value = "Не удалось переслать" }
                    // The reset runs on both outcomes because runCatching absorbs the exception.
                    sending.value = false
                }
            }
            .padding(vertical = 10.dp),
    )
}
