/*
 * Keeps two local booleans in one private SharedPreferences file: whether the background chat
 * watch may run, which reads as true until set, and a second flag that defaults to false and that
 * the code here only ever sets to true. Writes use apply(), so the next read sees them at once
 * while the disk write finishes later.
 */
package ru.weltalio.app.core

import android.content.Context
import android.content.SharedPreferences

/**
 * Локальные настройки фонового сторожа чата.
 *
 * Фоновый сторож по умолчанию включён.
 */
object ChatNotifyPrefs {

    private const val PREFS = "weltalio.chat_notify"
    private const val KEY_BACKGROUND = "background_enabled"
    private const val KEY_LEGACY_MIGRATED = "legacy_channel_migrated_v1"

    fun backgroundEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BACKGROUND, true)

    fun setBackgroundEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_BACKGROUND, enabled).apply()
    }

    internal fun legacyMigrated(context: Context): Boolean =
        prefs(context).getBoolean(KEY_LEGACY_MIGRATED, false)

    internal fun markLegacyMigrated(context: Context) {
        prefs(context).edit().putBoolean(KEY_LEGACY_MIGRATED, true).apply()
    }

    /**
     * Going through applicationContext makes any Context, whether activity, service or receiver,
     * reach the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
