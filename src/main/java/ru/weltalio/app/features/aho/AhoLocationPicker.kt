/*
 * Shows a location picker that loads the location list once through AhoApi and lets the user
 * search it or scan a location sticker instead. State lives in remembered holders shared with
 * AhoLocationPickerContent and resolveAhoLocationPickerScan. While the scanner is open it replaces
 * the dialog, and each scanned code goes to the resolver, which may set a message that is then
 * shown as an alert.
 */
package ru.weltalio.app.features.aho

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.scanner.ScannerSheet
import ru.weltalio.app.ui.theme.Theme

/**
 * Выбор места: список мест, поиск и сканирование наклейки места через [ScannerSheet].
 */
@Composable
fun AhoLocationPicker(
    container: AppContainer,
    selectedId: Int?,
    onDismiss: () -> Unit,
    onPick: (Int?) -> Unit,
) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    // null means the load has not finished yet.
    val locations = remember { mutableStateOf<List<AhoLocation>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val showScanner = remember { mutableStateOf(false) }
    val noSuchLocation = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try {
            locations.value = AhoApi.locations(container.apiClient)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An empty list rather than null ends the loading state, so scanning still works after
            // a failure.
            locations.value = emptyList()
            loadError.value = AhoApi.message(e, "Список мест не загрузился. Можно отсканировать наклейку места.")
        }
    }

    // The scanner and the dialog are never shown together; dismissing the scanner brings the
    // dialog back.
    if (showScanner.value) {
        ScannerSheet(
            container = container,
            onDismiss = { showScanner.value = false },
            onCode = { code ->
                showScanner.value = false
                resolveAhoLocationPickerScan(scope, noSuchLocation, container, onPick, code)
            },
        )
    } else {
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            AhoLocationPickerContent(p, onDismiss, selectedId, onPick, query, locations, showScanner, loadError)
        }
        // The alert stays until it is dismissed or OK clears the message.
        noSuchLocation.value?.let { msg ->
            AlertDialog(
                onDismissRequest = { noSuchLocation.value = null },
                confirmButton = { TextButton(onClick = { noSuchLocation.value = null }) { Text("OK", color = p.accent) } },
                title = { Text("Место", color = p.ink) },
                text = { Text(msg, color = p.inkSoft) },
                containerColor = p.surface,
            )
        }
    }
}
