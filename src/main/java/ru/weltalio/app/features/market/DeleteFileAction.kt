/*
 * Deletes one listing file on the server when invoked as a plain function, then refreshes that
 * listing's files. invoke launches a coroutine in the given scope and returns at once; inside it
 * the delete runs first, and only after it finishes does loadListingFiles run with the same
 * listing id and the shared files, error and loading states.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal class DeleteFileAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val file: ListingFileDTO,
    private val errorState: MutableState<String?>,
    private val listingId: Int,
    private val filesState: MutableState<List<ListingFileDTO>>,
    private val loadingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // runCatching turns a failed delete into a message in errorState, so the coroutine
            // still reaches the reload below.
            runCatching {
                MarketParityApi.deleteListingFile(container.apiClient, file.id)
            }.onFailure { errorState.value = it.humanized() }

            // Reload the file list whether or not the deletion succeeded
            loadListingFiles(
                container,
                listingId,
                filesState,
                errorState,
                loadingState
            )
        }
    }
}
