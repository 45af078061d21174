/*
 * Persists one camera photo session in private SharedPreferences so it outlives the process. start
 * records a target and start time and wipes earlier progress. markDone and done track processed
 * image URIs, and select and selected store a URI-to-size map as JSON. pending reports the session
 * only while it is under a day old and clears it otherwise.
 */
package ru.weltalio.app.features.camera

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONObject

/**
 * Состояние фотосессии камеры в SharedPreferences: цель и время старта сессии,
 * набор уже обработанных снимков и выбор.
 */
object CameraSession {
    private const val PREFS = "weltalio.camera"
    private const val KEY_TARGET = "session.target"
    private const val KEY_STARTED = "session.started"
    private const val KEY_DONE = "session.done"
    private const val KEY_SELECTED = "session.selected"

    /**
     * startedAt is the millisecond timestamp that was passed to start.
     */
    data class Pending(val target: String, val startedAt: Long)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun start(context: Context, target: String, startedAt: Long) {
        prefs(context).edit()
            .putString(KEY_TARGET, target)
            .putLong(KEY_STARTED, startedAt)
            .remove(KEY_DONE)
            .remove(KEY_SELECTED)
            .apply()
    }

    fun markDone(context: Context, uri: String) {
        val prefs = prefs(context)
        // Copies the stored set before adding, because the set returned by getStringSet must not
        // be modified; a duplicate URI leaves it unchanged.
        val set = prefs.getStringSet(KEY_DONE, emptySet())
            .orEmpty()
            .toMutableSet()
        set.add(uri)
        prefs.edit().putStringSet(KEY_DONE, set).apply()
    }

    fun done(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_DONE, emptySet()).orEmpty()

    fun select(context: Context, items: List<Pair<Uri, Int>>) {
        val json = JSONObject()
        // Each URI string becomes a key, so a repeated URI keeps only its last size.
        items.forEach { (uri, size) -> json.put(uri.toString(), size) }
        // Синхронная запись на диск.
        prefs(context).edit().putString(KEY_SELECTED, json.toString()).commit()
    }

    fun selected(context: Context): Map<String, Int>? {
        val raw = prefs(context).getString(KEY_SELECTED, null) ?: return null
        val json = JSONObject(raw)
        return buildMap { json.keys().forEach { put(it, json.getInt(it)) } }
    }

    /**
     * Незавершённая сессия, если она есть.
     * Протухает через сутки — тогда сессия очищается.
     */
    fun pending(context: Context): Pending? {
        val prefs = prefs(context)
        val target = prefs.getString(KEY_TARGET, null) ?: return null
        val started = prefs.getLong(KEY_STARTED, 0L)
        // A missing start time reads as 0 and counts as no session.
        if (started <= 0L) return null
        // The limit is 86,400,000 ms, so a session started 25 hours ago is cleared here and null
        // is returned.
        if (System.currentTimeMillis() - started > 24 * 60 * 60 * 1000L) {
            clear(context)
            return null
        }
        return Pending(target, started)
    }

    fun clear(context: Context) {
        prefs(context).edit()
            .remove(KEY_TARGET)
            .remove(KEY_STARTED)
            .remove(KEY_DONE)
            .remove(KEY_SELECTED)
            .apply()
    }
}
