package ru.weltalio.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

// Ширина эталонного макета в dp: на экранах уже него (но не уже [MIN_WIDTH_DP])
// плотность уменьшается так, чтобы экран вмещал ровно столько dp.
private const val DESIGN_WIDTH_DP = 411

// Нижняя граница: на экранах уже этого значения плотность не меняется.
private const val MIN_WIDTH_DP = 380

/**
 * Подменяет [LocalDensity] для всего [content]: если наименьшая ширина экрана
 * не меньше [MIN_WIDTH_DP] и меньше [DESIGN_WIDTH_DP], плотность уменьшается
 * пропорционально ширине, и макет отрисовывается так, будто экран имеет ширину
 * [DESIGN_WIDTH_DP] dp. Множитель fontScale сохраняется. На остальных экранах
 * [content] отрисовывается как есть, без подмены.
 */
@Composable
fun WideScreenScale(content: @Composable () -> Unit) {
    // `smallestScreenWidthDp`, а не `screenWidthDp`: наименьшая ширина не
    // зависит от ориентации устройства, поэтому масштаб при повороте не меняется.
    val screenWidthDp = LocalConfiguration.current.smallestScreenWidthDp
    val currentDensity = LocalDensity.current
    // The cache is keyed on both width and density, so a new Density is built only when one of
    // them changes. For example, a 393 dp screen at density 2.75 gets 2.75 * 393 / 411 ≈ 2.63, and
    // its 1080 px width then spans 411 dp.
    val scaledDensity = remember(screenWidthDp, currentDensity) {
        if (screenWidthDp < MIN_WIDTH_DP || screenWidthDp >= DESIGN_WIDTH_DP) {
            // Вне диапазона [MIN_WIDTH_DP; DESIGN_WIDTH_DP) плотность не трогаем.
            null
        } else {
            // Пропорциональное уменьшение: экран становится шириной DESIGN_WIDTH_DP dp.
            Density(
                density = currentDensity.density * screenWidthDp / DESIGN_WIDTH_DP,
                fontScale = currentDensity.fontScale
            )
        }
    }
    // Null means the width is out of range, so content runs directly under the inherited density.
    if (scaledDensity == null) content() else {
        CompositionLocalProvider(
            LocalDensity provides scaledDensity,
            content = content
        )
    }
}
