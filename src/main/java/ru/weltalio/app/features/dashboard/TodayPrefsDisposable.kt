/*
 * Ends a Compose DisposableEffect by unregistering the given SharedPreferences change listener, so
 * it stops receiving preference updates after disposal.
 */
package ru.weltalio.app.features.dashboard

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class TodayPrefsDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
