/*
 * Lists the themes a user can pick, each with a label and subtitle for display, and maps each one
 * to a full ThemePalette built from hue, saturation and lightness triples via hsl(). The enum's
 * isDark and the palette's isDark field are set independently, so a new dark theme must set both.
 * Each read of palette re-runs the when and calls hsl() for every colour.
 */
package ru.weltalio.app.ui.theme

/** Идентификатор темы. */
enum class AppThemeId(val label: String, val subtitle: String) {
    /**
     * The subtitle calls PAPER the default, but nothing in this enum enforces that.
     */
    PAPER("Тёплая бумага", "Оливковый акцент, кремовый фон (по умолчанию)"),
    BLUE("Светло-синяя", "Светлая, синий акцент"),
    TEAL("Бирюзовая", "Светлая, бирюзовый акцент"),
    RED("Светло-красная", "Светлая, красный акцент"),
    GRAPHITE("Нейтральная тёмная", "Тёмная, графитовая без яркого акцента");

    /**
     * Only GRAPHITE is dark. This must match the isDark = true passed in its palette below.
     */
    val isDark: Boolean get() = this == GRAPHITE

    /**
     * The when covers every entry with no else branch, so adding an entry without a palette branch
     * fails to compile.
     */
    val palette: ThemePalette
        get() = when (this) {
            // onAccent repeats the surface colour, so text on the accent matches the surface.
            PAPER -> ThemePalette(
                background = hsl(38.0, 41.0, 95.0), surface = hsl(40.0, 50.0, 98.0), ink = hsl(40.0, 5.0, 16.0),
                inkSoft = hsl(38.0, 11.0, 49.0), accent = hsl(64.0, 31.0, 33.0), accentTint = hsl(62.0, 33.0, 87.0),
                onAccent = hsl(40.0, 50.0, 98.0), border = hsl(39.0, 32.0, 86.0),
                danger = hsl(0.0, 41.0, 39.0), brick = hsl(6.0, 47.0, 44.0), brickSoft = hsl(14.0, 44.0, 91.0), isDark = false,
            )
            // BLUE and TEAL use the same danger, brick and brickSoft values. Both use pure white
            // (lightness 100) for surface and onAccent.
            BLUE -> ThemePalette(
                background = hsl(210.0, 40.0, 98.0), surface = hsl(0.0, 0.0, 100.0), ink = hsl(222.0, 30.0, 16.0),
                inkSoft = hsl(215.0, 16.0, 47.0), accent = hsl(215.0, 85.0, 48.0), accentTint = hsl(213.0, 60.0, 92.0),
                onAccent = hsl(0.0, 0.0, 100.0), border = hsl(214.0, 28.0, 88.0),
                danger = hsl(0.0, 72.0, 48.0), brick = hsl(6.0, 60.0, 50.0), brickSoft = hsl(8.0, 70.0, 94.0), isDark = false,
            )
            TEAL -> ThemePalette(
                background = hsl(185.0, 30.0, 97.0), surface = hsl(0.0, 0.0, 100.0), ink = hsl(200.0, 22.0, 16.0),
                inkSoft = hsl(200.0, 12.0, 45.0), accent = hsl(186.0, 78.0, 37.0), accentTint = hsl(186.0, 45.0, 90.0),
                onAccent = hsl(0.0, 0.0, 100.0), border = hsl(190.0, 25.0, 88.0),
                danger = hsl(0.0, 72.0, 48.0), brick = hsl(6.0, 60.0, 50.0), brickSoft = hsl(8.0, 70.0, 94.0), isDark = false,
            )
            // In RED the accent (hue 0, saturation 72, lightness 48) differs from danger only in
            // lightness, which is 45 there. Its brick colours also use hue 0, where the other
            // themes use 6 and 8.
            RED -> ThemePalette(
                background = hsl(0.0, 33.0, 98.0), surface = hsl(0.0, 0.0, 100.0), ink = hsl(0.0, 10.0, 16.0),
                inkSoft = hsl(0.0, 8.0, 47.0), accent = hsl(0.0, 72.0, 48.0), accentTint = hsl(0.0, 55.0, 93.0),
                onAccent = hsl(0.0, 0.0, 100.0), border = hsl(0.0, 26.0, 88.0),
                danger = hsl(0.0, 72.0, 45.0), brick = hsl(0.0, 65.0, 50.0), brickSoft = hsl(0.0, 70.0, 94.0), isDark = false,
            )
            // Unlike the light themes, onAccent here is dark (lightness 12) because the accent
            // itself is light (72).
            GRAPHITE -> ThemePalette(
                background = hsl(240.0, 6.0, 10.0), surface = hsl(240.0, 5.0, 13.0), ink = hsl(240.0, 6.0, 92.0),
                inkSoft = hsl(240.0, 5.0, 60.0), accent = hsl(220.0, 14.0, 72.0), accentTint = hsl(240.0, 5.0, 22.0),
                onAccent = hsl(240.0, 8.0, 12.0), border = hsl(240.0, 5.0, 22.0),
                danger = hsl(0.0, 70.0, 52.0), brick = hsl(0.0, 70.0, 56.0), brickSoft = hsl(0.0, 24.0, 22.0), isDark = true,
            )
        }
}
