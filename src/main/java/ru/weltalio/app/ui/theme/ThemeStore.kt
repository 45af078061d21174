/*
 * Holds the selected theme in memory as a StateFlow and saves its enum name to private
 * SharedPreferences, which are read only once, when the store is built.
 */
package ru.weltalio.app.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Хранитель выбранной темы в SharedPreferences.
 */
class ThemeStore(context: Context) {
    private val prefs = context.getSharedPreferences("weltalio.theme", Context.MODE_PRIVATE)
    /**
     * A missing stored name, or one that matches no AppThemeId entry, falls back to PAPER.
     */
    private val _current = MutableStateFlow(
        prefs.getString(KEY, null)?.let { id -> AppThemeId.entries.find { it.name == id } }
            ?: AppThemeId.PAPER,
    )

    /** Текущая тема; Paper — по умолчанию. */
    val current: StateFlow<AppThemeId> = _current

    fun setTheme(id: AppThemeId) {
        // Choosing the current theme again does nothing, so nothing is written to disk.
        if (id == _current.value) return
        _current.value = id
        prefs.edit().putString(KEY, id.name).apply()
    }

    private companion object {
        const val KEY = "weltalio.theme"
    }
}
