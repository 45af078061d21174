/*
 * Shows what an AHO sticker code resolves to, in a full-screen dialog. AhoScanHost owns three
 * pieces of Compose state: the scan result, the last error and a reload counter. Its
 * LaunchedEffect fills the result or the error from AhoApi.scan. It then passes all three holders
 * to AhoScanHostDialogContent, which reads the result and error to choose a screen and writes only
 * to the counter. Bumping the counter restarts the effect. The dialog's dismiss request and each
 * screen receive onDone.
 */
package ru.weltalio.app.features.aho

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.theme.ThemePalette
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
    // The state holders themselves are kept, not just delegated values, so the dialog content can
    // read them and increment the reload counter.
    val resultState = remember { mutableStateOf<AhoScanResult?>(null) }
    var result by resultState
    val errorState = remember { mutableStateOf<Throwable?>(null) }
    var error by errorState
    val reloadKeyState = remember { mutableIntStateOf(0) }
    val reloadKey by reloadKeyState

    // Re-runs the scan whenever the code changes or the dialog content bumps the reload key.
    LaunchedEffect(code, reloadKey) {
        // Clearing both values first makes the content fall back to the loading screen on every
        // retry or code change, instead of showing a stale result or error.
        result = null
        error = null
        try {
            result = AhoApi.scan(container.apiClient, code)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e
        }
    }

    Dialog(
        onDismissRequest = onDone,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        AhoScanHostDialogContent(p, container, onDone, resultState, errorState, reloadKeyState, code)
    }
}

/**
 * Тело хоста скана: ошибка (без доступа — без повтора), загрузка, карточка вещи, экран места,
 * «не найдено» или незнакомый код.
 */
@Composable
internal fun AhoScanHostDialogContent(
    palette: ThemePalette,
    container: AppContainer,
    onDone: () -> Unit,
    resultState: MutableState<AhoScanResult?>,
    errorState: MutableState<Throwable?>,
    reloadKeyState: MutableIntState,
    code: String,
) {
    Box(modifier = Modifier.fillMaxSize().background(palette.background)) {
        val current = resultState.value
        val e = errorState.value
        // Order matters. The error is checked before the null result, because a failed scan leaves
        // the result null and would otherwise show loading forever.
        when {
            e != null -> Column {
                AhoTopBar("АХО", onDone)
                // A no-access error gets a fixed message with no retry. Any other error offers a
                // retry that increments the reload counter and re-runs the scan.
                if (AhoApi.isNoAccess(e)) {
                    AhoMessage(Icons.Default.Lock, "Нет доступа к АХО", AhoApi.noAccessDetail(e))
                } else {
                    ErrorState(AhoApi.message(e, "Не удалось открыть наклейку. Попробуйте ещё раз."), { reloadKeyState.intValue++ })
                }
            }
            current == null -> Column {
                AhoTopBar("АХО", onDone)
                LoadingBox()
            }
            current is AhoScanResult.Item -> AhoItemScreen(container, current.item, onDone)
            current is AhoScanResult.Location -> AhoLocationScreen(container, current.location, current.items, onDone)
            current is AhoScanResult.NotFound -> Column {
                AhoTopBar("АХО", onDone)
                AhoMessage(
                    Icons.Default.SearchOff,
                    "Не найдено",
                    "Наклейка " + AhoCode.printedLabel(code) + " не найдена в АХО вашей компании.",
                )
            }
            else -> Column {
                AhoTopBar("АХО", onDone)
                AhoMessage(
                    Icons.Default.SearchOff,
                    "Незнакомый код",
                    "Этот код сервер знает, а эта версия приложения — нет. Обновите приложение.",
                )
            }
        }
    }
}
