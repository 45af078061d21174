package ru.weltalio.app.features.aho

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.theme.Theme

@Composable
fun AhoScanHost(
    container: AppContainer,
    code: String,
    onDone: () -> Unit,
) {
    val p = Theme.palette
    val resultState = remember { mutableStateOf<AhoScanResult?>(null) }
    var result by resultState
    val errorState = remember { mutableStateOf<Throwable?>(null) }
    var error by errorState
    val reloadKeyState = remember { mutableIntStateOf(0) }
    val reloadKey by reloadKeyState

    // Re-runs the scan whenever the code changes or the dialog content bumps the reload key.
    LaunchedEffect(code, reloadKey) {
        // Clearing both first keeps a previous result or error from showing while the new scan
        // runs.
        result = null
        error = null
        try {
            result = AhoApi.scan(container.apiClient, code)
        } catch (e: CancellationException) {
            // Cancellation must propagate: a new code or reload key cancels the running scan, and
            // catching it here would record it as an error.
            throw e
        } catch (e: Exception) {
            error = e
        }
    }

    Dialog(
        onDismissRequest = onDone,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // State holders, not values, are passed so the content can bump the reload key.
        AhoScanHostDialogContent(p, container, onDone, resultState, errorState, reloadKeyState, code)
    }
}
