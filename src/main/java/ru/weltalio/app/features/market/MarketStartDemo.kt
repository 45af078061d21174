/*
 * Asks the server to start a demo and opens the returned URL through the UriHandler. A failed
 * call, or a null or blank URL, leaves a message in error instead. Busy is reset afterwards in
 * every case.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

suspend fun marketStartDemo(
    container: AppContainer,
    uriHandler: UriHandler,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { MarketParityApi.startDemo(container.apiClient) }
        .onSuccess { resp ->
            val url = resp.url
            // A URL that is missing, empty or whitespace-only is treated as not returned.
            if (!url.isNullOrBlank()) {
                uriHandler.openUri(url)
            } else {
                error.value = "Демо завелось, но ссылку сервер не отдал."
            }
        }
        .onFailure { error.value = it.humanized() }
    busy.value = false
}
