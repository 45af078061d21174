/*
 * Compose screens for scanning an AHO code and showing what it resolves to. AhoScanScreen sets up
 * the shared OfficeScanScreen with one section, a code filter and AhoApi::resolve, then hands the
 * response to onResolved. AhoScanHost takes a code it is given, resolves it itself and switches
 * between loading, error, no-access, item, location, not-found and unknown-result views. AhoTopBar
 * and AhoMessage are the shared header and message block for every view except the item and
 * location screens.
 */
package ru.weltalio.app.features.aho

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.theme.AppType
import ru.weltalio.app.ui.theme.Dimens
import ru.weltalio.app.ui.theme.LocalPalette
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Format hint that AhoScanScreen passes to the scanner as formatHint, built from RUS_AHO_PREFIX.
 */
private const val RUS_CODE_FORMAT_HINT = "код $RUS_AHO_PREFIX…, 13 знаков"

/** TopAppBar экрана АХО: «назад», опциональная кнопка скана в действиях. */
@Composable
private fun AhoTopBar(
    title: String,
    onBack: () -> Unit,
    scanHint: String? = null,
) {
    // scanHint is passed lazily through a lambda, and every call in this document omits it, so the
    // lambda yields null here.
    OfficeTopBar(
        title = title,
        onBack = onBack,
        leading = OfficeBackChevron,
        actions = officeScanActions { scanHint },
    )
}

/** Пустое/ошибочное состояние экрана: иконка + крупная строка + вторичная. */
@Composable
private fun AhoMessage(
    icon: ImageVector,
    headline: String,
    detail: String,
) {
    val p = LocalPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.screenPadding, vertical = Dimens.space7),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The content description is null, so the headline text below carries the meaning.
        Icon(icon, null, tint = p.textMuted, modifier = Modifier.size(30.dp))
        Text(headline, color = p.textPrimary, style = AppType.titleMd, textAlign = TextAlign.Center)
        Text(detail, color = p.textSecondary, style = AppType.body, textAlign = TextAlign.Center)
    }
}

/** Экран сканирования АХО-кода. */
@Composable
fun AhoScanScreen(
    onBack: () -> Unit,
    onResolved: (AhoResolveResponse) -> Unit,
) {
    val p = LocalPalette.current
    // Uses a single scan section in warning colours with a rectangular frame guide, and classify
    // accepts only strings for which AhoAnchor.looksLikeAhoCode is true.
    OfficeScanScreen(
        onBack = onBack,
        title = AhoLabels.SCAN_TITLE,
        sections = listOf(
            OfficeScanSection(
                anchorPalette = OfficeAnchorPalette(
                    codeBg = p.warningSoft,
                    codeBorder = p.warning,
                    labelColor = p.warning,
                ),
                guide = OfficeFrameGuide(corner = OfficeFrameCorner.Rect),
            ),
        ),
        classify = { AhoAnchor.looksLikeAhoCode(it) },
        formatHint = RUS_CODE_FORMAT_HINT,
        resolve = AhoApi::resolve,
        onResult = onResolved,
    )
}

/**
 * Хост экрана скана АХО: разбирает код и по результату показывает
 * [AhoItemScreen], [AhoLocationScreen] или сообщение об ошибке.
 */
@Composable
fun AhoScanHost(
    container: AppContainer,
    code: String,
    onBack: () -> Unit,
) {
    val palette: ThemePalette = LocalPalette.current
    // Falls back to the raw code when normalize returns null. All state below is keyed on this
    // value, so two raw codes that normalize to the same string keep the same state and request.
    val keyed = remember(code) { AhoCode.normalize(code) ?: code }
    // When keyed changes, result, error and the retry counter are all recreated, so a new code
    // starts from the loading view.
    var result by remember(keyed) { mutableStateOf<AhoScanResult?>(null) }
    var error by remember(keyed) { mutableStateOf<Throwable?>(null) }
    var retry by remember(keyed) { mutableIntStateOf(0) }
    // Перезапуск при смене кода или по «повторить».
    LaunchedEffect(keyed, retry) {
        // Clearing the error lets the when below fall through to the loading branch while the
        // request runs.
        error = null
        try {
            result = AhoApi.resolve(keyed)
        } catch (t: Throwable) {
            // Cancellation happens when keyed or retry changes or the host leaves composition, and
            // it is rethrown so that it is not shown as a load error.
            if (t is CancellationException) throw t
            // Dropping any old result means that after a later retry clears the error, the loading
            // view shows rather than stale data.
            result = null
            error = t
        }
    }
    Box(modifier = Modifier.fillMaxSize().background(palette.background)) {
        val current = result
        val e = error
        // Order matters: an error wins over a null result, so a failed load shows the error and
        // not an endless spinner.
        when {
            e != null -> {
                Column {
                    AhoTopBar("АХО", onBack)
                    // No-access errors get a lock message with no retry. Other errors show
                    // ErrorState, whose retry bumps the counter and restarts the LaunchedEffect.
                    if (AhoApi.isNoAccess(e)) {
                        AhoMessage(
                            Icons.Default.Lock,
                            "Нет доступа к АХО",
                            AhoApi.noAccessDetail(e),
                        )
                    } else {
                        ErrorState(
                            AhoApi.message(e, "Не удалось открыть наклейку. Попробуйте ещё раз."),
                            { retry++ },
                        )
                    }
                }
            }
            current == null -> {
                Column {
                    AhoTopBar("АХО", onBack)
                    LoadingBox()
                }
            }
            current is AhoScanResult.Item -> {
                AhoItemScreen(container, current.item, onBack)
            }
            current is AhoScanResult.Location -> {
                AhoLocationScreen(container, current.location, current.items, onBack)
            }
            current is AhoScanResult.NotFound -> {
                Column {
                    AhoTopBar("АХО", onBack)
                    AhoMessage(
                        Icons.Default.SearchOff,
                        "Не найдено",
                        "Наклейка " + AhoCode.printedLabel(code) + " не найдена в АХО вашей компании.",
                    )
                }
            }
            else -> {
                // Any other AhoScanResult case lands here and gets a generic message instead of a
                // crash.
                Column {
                    AhoTopBar("АХО", onBack)
                    AhoMessage(
                        Icons.Default.SearchOff,
                        "Незнакомый код",
                        "Этот код сервер знает, а эта версия приложения — нет. Обновите приложение.",
                    )
                }
            }
        }
    }
}
