/*
 * Builds Compose colours from HSL values and wraps Material3 so that one AppThemeId drives both
 * the Material ColorScheme and the app's own palette. WeltalioTheme takes the theme's palette and
 * chooses a dark or light scheme by isDark. It maps palette roles onto Material slots and builds a
 * Sans/Serif typography. It then publishes the palette through LocalPalette around MaterialTheme.
 * Descendants read standard roles from MaterialTheme and extra colours such as brick or success
 * from LocalPalette.
 */
package ru.weltalio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/** Доступ к палитре текущей темы из любого места дерева Compose. */
val LocalPalette = staticCompositionLocalOf { AppThemeId.PAPER.palette }

/** Цвет из HSL: оттенок в градусах, насыщенность и светлота в процентах. */
fun hsl(h: Double, s: Double, l: Double): Color {
    // The hue falls into one of six 60-degree sectors. For example, h = 150 gives sector 2.5,
    // which picks the (0, chroma, x) case below.
    val sector = h / 60.0
    val light = l / 100.0
    // Chroma peaks at 50% lightness: l = 50 and s = 100 give chroma 1 and m 0.
    val chroma = (1 - abs(2 * light - 1)) * (s / 100.0)
    val x = (1 - abs(sector.mod(2.0) - 1)) * chroma
    val m = light - chroma / 2
    val (r, g, b) = when {
        sector < 1.0 -> Triple(chroma, x, 0.0)
        sector < 2.0 -> Triple(x, chroma, 0.0)
        sector < 3.0 -> Triple(0.0, chroma, x)
        sector < 4.0 -> Triple(0.0, x, chroma)
        sector < 5.0 -> Triple(x, 0.0, chroma)
        else -> Triple(chroma, 0.0, x)
    }
    // With h in 0..360 and s, l in 0..100, each r + m, g + m and b + m stays within 0..1, as Color
    // expects.
    return Color((r + m).toFloat(), (g + m).toFloat(), (b + m).toFloat())
}

/**
 * Обёртка над Material3: переключает ColorScheme и типографику и транслирует палитру
 * выбранной темы в [LocalPalette].
 */
@Composable
fun WeltalioTheme(
    themeId: AppThemeId,
    content: @Composable () -> Unit,
) {
    val p = themeId.palette
    // Both branches pass the same roles. isDark only decides which Material defaults fill the
    // slots the palette leaves unset.
    val scheme = if (p.isDark) {
        darkColorScheme(
            primary = p.accent, onPrimary = p.onAccent,
            background = p.background, onBackground = p.ink,
            surface = p.surface, onSurface = p.ink,
            surfaceVariant = p.accentTint, onSurfaceVariant = p.inkSoft,
            error = p.danger, outline = p.border,
        )
    } else {
        lightColorScheme(
            primary = p.accent, onPrimary = p.onAccent,
            background = p.background, onBackground = p.ink,
            surface = p.surface, onSurface = p.ink,
            surfaceVariant = p.accentTint, onSurfaceVariant = p.inkSoft,
            error = p.danger, outline = p.border,
        )
    }

    // Типографика: основной текст — Sans, заголовки displaySmall/headlineSmall/titleLarge/titleMedium — Serif.
    val base = Typography()
    val typo = base.copy(
        displayLarge = base.displayLarge.copy(fontFamily = AppFonts.Sans),
        displayMedium = base.displayMedium.copy(fontFamily = AppFonts.Sans),
        displaySmall = SerifTitle.copy(fontSize = 30.sp),
        headlineLarge = base.headlineLarge.copy(fontFamily = AppFonts.Sans),
        headlineMedium = base.headlineMedium.copy(fontFamily = AppFonts.Sans),
        headlineSmall = SerifTitle.copy(fontSize = 24.sp),
        titleLarge = SerifTitle.copy(fontSize = 22.sp),
        titleMedium = SerifTitle.copy(fontSize = 17.sp),
        titleSmall = base.titleSmall.copy(fontFamily = AppFonts.Sans),
        bodyLarge = base.bodyLarge.copy(fontFamily = AppFonts.Sans),
        bodyMedium = base.bodyMedium.copy(fontFamily = AppFonts.Sans),
        bodySmall = base.bodySmall.copy(fontFamily = AppFonts.Sans),
        labelLarge = base.labelLarge.copy(fontFamily = AppFonts.Sans),
        labelMedium = base.labelMedium.copy(fontFamily = AppFonts.Sans),
        labelSmall = base.labelSmall.copy(fontFamily = AppFonts.Sans),
    )

    // The palette is provided outside MaterialTheme, so content sees both. Because LocalPalette is
    // a static local, a theme change recomposes the whole provided subtree, and PAPER's palette
    // applies where no provider exists.
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = scheme, typography = typo, content = content)
    }
}

/**
 * This is the shared base for the four serif heading styles, which change only fontSize.
 */
private val SerifTitle = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontFamily = AppFonts.Serif,
)
