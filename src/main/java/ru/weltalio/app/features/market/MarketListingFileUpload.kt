/*
 * Reads the file picked at a content URI on the IO dispatcher, uploads its bytes to a market
 * listing, and then refreshes the listing's file list. Every outcome clears the busy flag. A
 * failed read or upload is shown in the shared error state, and the file list is reloaded only
 * after an upload attempt.
 */
package ru.weltalio.app.features.market

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal class MarketListingFileUpload(
    private val context: Context,
    private val uri: Uri,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val container: AppContainer,
    private val listingId: Int,
    private val filesState: MutableState<List<ListingFileDTO>>,
    private val loadingState: MutableState<Boolean>,
) {
    suspend fun run() {
        val file = withContext(Dispatchers.IO) { readPickedFile(context, uri) }
        // A null read and any size above 12.0 MB share this path: error set, busy cleared, no
        // upload and no reload; exactly 12.0 passes.
        if (file == null || file.sizeMb > 12.0) {
            setListingError(errorState, "Файл не загружен: не больше 12 МБ.")
            setListingBusy(busyState, false)
            return
        }
        // runCatching turns any thrown upload failure into a value, so busy is still cleared and
        // the list still reloaded; the current count of listing files is passed last.
        val uploadError = runCatching {
            MarketParityApi.uploadListingFile(
                container.apiClient,
                listingId,
                file.bytes,
                file.name,
                listingFiles(filesState).size,
            )
        }.exceptionOrNull()
        if (uploadError != null) setListingError(errorState, uploadError.humanized())
        setListingBusy(busyState, false)
        loadListingFiles(container, listingId, filesState, errorState, loadingState)
    }
}
