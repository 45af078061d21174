/*
 * Lets the user choose a location either from a searchable list or by scanning a location code.
 * The composable filters the shared locations state by the query and passes the result to
 * locationPickerItems. The scan resolver checks the code's kind locally, then asks AhoApi. It
 * reports the picked id through onPick, or writes a message into the shared error state.
 */
package ru.weltalio.app.features.aho

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.theme.ThemePalette

internal fun resolveAhoLocationPickerScan(
    scope: CoroutineScope,
    error: MutableState<String?>,
    container: AppContainer,
    onPick: (Int?) -> Unit,
    code: String
) {
    // Codes of any other kind are rejected before any network call, so only location codes reach
    // AhoApi.scan.
    if (AhoCode.kind(code) != AhoCode.Kind.LOCATION) {
        error.value = "Это не наклейка места. Наклейка места начинается с «М-»."
        return
    }
    scope.launch {
        try {
            val scan = AhoApi.scan(container.apiClient, code)
            when (scan) {
                is AhoScanResult.Location -> {
                    // Only a scan that resolves to a location passes its id on; every other result
                    // kind sets the error below.
                    onPick(scan.location.id)
                }
                else -> {
                    error.value = "Такого места в АХО нет."
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope can stop the coroutine instead of it being
            // shown as a scan error.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a message from AhoApi.message, with the given text as
            // fallback.
            error.value = AhoApi.message(e, "Не удалось проверить место.")
        }
    }
}

@Composable
internal fun AhoLocationPickerContent(
    palette: ThemePalette,
    back: () -> Unit,
    currentLocationId: Int?,
    onPick: (Int?) -> Unit,
    query: MutableState<String>,
    locations: MutableState<List<AhoLocation>?>,
    scannerOpen: MutableState<Boolean>,
    scanError: MutableState<String?>
) {
    Column(Modifier.fillMaxSize().background(palette.background)) {
        AhoTopBar("Положить на место", back, "Отмена")
        // The query is trimmed and lowercased with Locale.ROOT, like each field, so "  Shelf "
        // matches a title "shelf 3".
        val needle = query.value.trim().lowercase(Locale.ROOT)
        // When locations is null, filtered is null as well; both the filtered and unfiltered lists
        // go to locationPickerItems.
        val all = locations.value
        // An empty search keeps every location; otherwise match title, number label or note.
        val filtered = all?.filter { location ->
            needle.isEmpty() ||
                location.title.lowercase(Locale.ROOT).contains(needle) ||
                location.numberLabel.lowercase(Locale.ROOT).contains(needle) ||
                location.note.lowercase(Locale.ROOT).contains(needle)
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            locationPickerItems(
                currentLocationId,
                filtered,
                scannerOpen,
                { onPick(it?.id) },
                palette,
                query,
                scanError,
                all,
            )
        }
    }
}
