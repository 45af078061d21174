/*
 * Fetches a spreadsheet preview for one listing file when invoked as a plain function, such as a
 * click handler. The request runs in a coroutine launched in the given scope, so invoke returns at
 * once. A result goes into previewState, and any thrown error goes into errorState as a humanized
 * message.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal class FilePreviewAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val file: ListingFileDTO,
    private val previewState: MutableState<SpreadsheetPreviewDTO?>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                MarketParityApi.filePreview(container.apiClient, file.id)
            }.onSuccess { previewState.value = it }
                .onFailure { errorState.value = it.humanized() }
        }
    }
}
