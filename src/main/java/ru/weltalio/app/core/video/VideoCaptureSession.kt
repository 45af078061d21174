package ru.weltalio.app.core.video

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Реестр записанных видеофайлов по целям: пути хранятся в SharedPreferences, чтобы пережить
 * перезапуск приложения. Файлы старше суток, не занятые в работе, удаляются.
 */
object VideoCaptureSession {
    private const val PREFS = "weltalio.video.capture"
    /**
     * Each target's paths are stored under "files:" followed by the target.
     */
    private const val KEY_PREFIX = "files:"

    /** Возраст, после которого незанятая запись считается устаревшей. */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** Счётчик изменений реестра; Compose-состояние, чтобы читатели перерисовывались. */
    private val revisionState = mutableIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        private set(value) { revisionState.intValue = value }

    /** Пути файлов, которые сейчас используются и не должны удаляться. */
    private val busy: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The millisecond timestamp in the name is what ageMs reads back.
     */
    internal fun newRecordingFile(context: Context): File =
        File(ChatVideo.workDir(context), "chat_rec_${System.currentTimeMillis()}.mp4")

    /**
     * The set from getStringSet must not be mutated, so edit works on a copy.
     */
    private fun paths(context: Context, target: String): Set<String> =
        prefs(context).getStringSet(KEY_PREFIX + target, null) ?: emptySet()

    /** Меняет набор путей цели; при изменении сохраняет его и увеличивает [revision]. */
    @Synchronized
    private fun edit(context: Context, target: String, change: (MutableSet<String>) -> Unit) {
        val key = KEY_PREFIX + target
        val before = paths(context, target)
        val after = before.toMutableSet()
        change(after)
        // If nothing changed, there is no write and no revision bump, so readers do not redraw
        // needlessly.
        if (after == before) return
        val editor = prefs(context).edit()
        if (after.isEmpty()) editor.remove(key) else editor.putStringSet(key, after)
        // apply() writes to disk asynchronously but updates memory at once. @Synchronized keeps
        // read-modify-write cycles from losing each other's changes.
        editor.apply()
        revision++
    }

    internal fun remember(context: Context, target: String, file: File) =
        edit(context, target) { it.add(file.absolutePath) }

    /** Удаляет файл и убирает его из реестра. */
    internal fun forget(context: Context, target: String, file: File) {
        // The path is unregistered even if the delete fails.
        runCatching { file.delete() }
        edit(context, target) { it.remove(file.absolutePath) }
    }

    internal fun markBusy(file: File) {
        // Revision moves only when the busy set actually changes.
        if (busy.add(file.absolutePath)) revision++
    }

    internal fun unmarkBusy(file: File) {
        if (busy.remove(file.absolutePath)) revision++
    }

    /** Возраст по отметке времени в имени файла, иначе по lastModified. */
    private fun ageMs(file: File, now: Long): Long {
        // Takes the digits after the last '_'. For "chat_rec_5000" at now 9000, the age is 4000
        // ms. Names without digits there fall back to lastModified.
        val minutes = file.nameWithoutExtension.substringAfterLast('_').toLongOrNull()
            ?: file.lastModified()
        return now - minutes
    }

    /** Самая свежая запись камеры для [target]. */
    internal fun latestRecording(context: Context, target: String): File? {
        // The smallest age is the newest recording. Existence and busy state are not checked.
        val now = System.currentTimeMillis()
        return paths(context, target)
            .map(::File)
            .filter { it.name.startsWith("chat_rec_") }
            .minByOrNull { ageMs(it, now) }
    }

    /**
     * Самый свежий непустой незанятый файл для [target]. Перед поиском удаляет устаревшие записи.
     */
    fun orphan(context: Context, target: String): File? {
        // Runs first, so stale paths are never returned.
        cleanupStale(context)
        return paths(context, target)
            .filter { it !in busy }
            .map(::File)
            .filter { it.length() > 0 }
            .maxByOrNull(File::lastModified)
    }

    /** Удаляет запись и забывает её. */
    fun discard(context: Context, target: String, file: File) {
        forget(context, target, file)
    }

    /** Удаляет незанятые записи старше суток из реестра и рабочего каталога. */
    private fun cleanupStale(context: Context) {
        val now = System.currentTimeMillis()
        prefs(context).all.forEach { (key, value) ->
            if (!key.startsWith(KEY_PREFIX)) return@forEach
            val target = key.removePrefix(KEY_PREFIX)
            // Values that are not string sets are skipped.
            val gone = (value as? Set<*>)?.filterIsInstance<String>()?.filter { path ->
                path !in busy && ageMs(File(path), now) > DAY_MS
            } ?: return@forEach
            if (gone.isEmpty()) return@forEach
            gone.forEach { runCatching { File(it).delete() } }
            // Files are deleted before their paths are dropped. Only the stale paths are removed,
            // so fresh ones keep the key.
            edit(context, target) { it.removeAll(gone.toSet()) }
        }
        // Старые незанятые рабочие файлы в каталоге видео.
        ChatVideo.workDir(context).listFiles()?.forEach { f ->
            if (f.name.startsWith("chat_") && f.absolutePath !in busy && now - f.lastModified() > DAY_MS) {
                runCatching { f.delete() }
            }
        }
    }
}
