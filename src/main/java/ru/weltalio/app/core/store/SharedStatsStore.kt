/*
 * One JSON snapshot of dashboard stats lives under a versioned key in a process-wide singleton.
 * init must run first; until then prefs is null, so save and clear do nothing and load returns
 * null.
 */
package ru.weltalio.app.core.store

import android.content.Context
import android.content.SharedPreferences

import kotlinx.serialization.builtins.nullable

import ru.weltalio.app.core.net.appJson

/**
 * Снимок показателей дашборда вместе со временем сохранения и slug компании.
 * Хранится в prefs-файле «weltalio.widget».
 */
object SharedStatsStore {
    private const val FILE = "weltalio.widget"
    private const val KEY = "dashboard.cachedStats.v1"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    fun save(stats: DashboardStats, companySlug: String?) {
        // The time saved is the wall-clock time in epoch milliseconds at the moment of saving.
        val cached = CachedStats(stats, System.currentTimeMillis(), companySlug)
        prefs?.edit()?.putString(KEY, appJson.encodeToString(CachedStats.serializer(), cached))
            ?.apply()
    }

    fun load(): CachedStats? {
        val raw = prefs?.getString(KEY, null) ?: return null
        return try {
            // A nullable serializer also accepts a stored JSON null. Any decode failure is treated
            // as if no cache exists.
            appJson.decodeFromString(CachedStats.serializer().nullable, raw)
        } catch (e: Exception) {
            null
        }
    }

    fun clear() {
        prefs?.edit()?.remove(KEY)?.apply()
    }
}
