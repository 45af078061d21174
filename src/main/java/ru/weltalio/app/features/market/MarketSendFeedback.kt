/*
 * Sends the trimmed feedback fields through MarketParityApi and writes the outcome into shared
 * Compose state. On success it sets a notice and clears all four fields. On failure it stores a
 * humanized error message.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

suspend fun marketSendFeedback(
    container: AppContainer,
    name: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    comment: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        MarketParityApi.sendFeedback(
            container.apiClient,
            name.value.trim(),
            phone.value.trim(),
            email.value.trim(),
            comment.value.trim(),
        )
    }
        .onSuccess {
            notice.value = "Заявка отправлена — с вами свяжутся."
            // The fields are cleared only after success, so a failed send keeps what the user
            // typed.
            name.value = ""
            phone.value = ""
            email.value = ""
            comment.value = ""
        }
        .onFailure { error.value = it.humanized() }
    // This runs after either outcome, so busy always ends false.
    busy.value = false
}
