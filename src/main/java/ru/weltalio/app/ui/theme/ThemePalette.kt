package ru.weltalio.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Палитра темы. Цвета `success` и `warning` одинаковы во всех темах.
 */
data class ThemePalette(
    val background: Color,
    val surface: Color,
    val ink: Color,            // основной текст
    val inkSoft: Color,        // вторичный текст
    val accent: Color,
    val accentTint: Color,     // мягкая заливка
    val onAccent: Color,       // текст на accent
    val border: Color,
    val danger: Color,
    val brick: Color,
    val brickSoft: Color,
    val isDark: Boolean,
) {
    /**
     * Declared in the body, so these colors take no part in equals, hashCode or copy.
     */
    val success: Color get() = Color(0xFF5F7048)
    val warning: Color get() = Color(0xFFB07A2E)
}
