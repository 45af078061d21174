/*
 * Downloads a call recording by id, writes it to a cache file and plays it with MediaPlayer, with
 * at most one recording active at a time. toggle starts or stops a load; stop cancels the pending
 * HTTP call and coroutine, releases the player and deletes its file. The per-id state is kept in
 * Compose snapshot state, so reads from stateOf recompose when it changes.
 */
package ru.weltalio.app.features.crm

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import ru.weltalio.app.core.net.ApiClient

class CallRecordPlayer(
    private val context: Context,
    private val client: ApiClient,
    private val scope: CoroutineScope,
) {
    enum class State { LOADING, PLAYING, FAILED }

    var activeId by mutableStateOf<Int?>(null)
        private set
    private var isPlaying by mutableStateOf(false)
    private var failedIds by mutableStateOf<Set<Int>>(emptySet())
    private var loadCall: RecordCall? = null
    private var job: Job? = null
    private var player: MediaPlayer? = null
    private var file: File? = null

    /**
     * Example: with activeId 5 and isPlaying false, stateOf(5) is LOADING, and stateOf(3) is
     * FAILED only if 3 is in failedIds, otherwise null.
     */
    fun stateOf(id: Int): State? = when {
        activeId == id && isPlaying -> State.PLAYING
        activeId == id -> State.LOADING
        failedIds.contains(id) -> State.FAILED
        else -> null
    }

    /**
     * Tapping the active id only stops it; any other id stops the current one, clears its old
     * failure and starts a fresh load.
     */
    fun toggle(id: Int) {
        if (activeId == id) {
            stop()
            return
        }
        stop()
        failedIds = failedIds - id
        activeId = id
        // Each load gets its own RecordCall, so stop cancels only this load's HTTP call.
        val currentCall = RecordCall()
        loadCall = currentCall
        job = scope.launch {
            var saved: File? = null
            try {
                val bytes = CrmApi.callRecord(client, id, currentCall::attach)
                check(bytes.isNotEmpty()) { "пустая запись" }
                withContext(Dispatchers.IO) {
                    // The timestamp gives each attempt a distinct file name.
                    val recordFile = File(dir(context), "call-$id-${System.currentTimeMillis()}.mp3")
                    saved = recordFile
                    recordFile.writeBytes(bytes)
                }
                start(id, saved ?: error("файл записи не создан"))
                // Файл передан плееру — удалять его здесь больше не нужно.
                saved = null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a stopped load is not recorded as a failure.
                throw e
            } catch (e: Exception) {
                // After stop has cancelled the job, errors are ignored rather than marking the id
                // failed.
                if (isActive) {
                    fail(id)
                }
            } finally {
                // Deletes the file only if it was written but never handed to start.
                saved?.delete()
            }
        }
    }

    fun stop() {
        loadCall?.cancel()
        loadCall = null
        job?.cancel()
        job = null
        releasePlayer()
        activeId = null
        isPlaying = false
    }

    /**
     * Also empties the whole cache directory, removing files left by earlier loads.
     */
    fun release() {
        stop()
        runCatching {
            dir(context).listFiles()?.forEach { it.delete() }
        }
    }

    private fun start(id: Int, source: File) {
        file = source
        val nextPlayer = MediaPlayer()
        player = nextPlayer
        nextPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        // Identity checks make callbacks from a replaced or released player leave the current
        // state untouched.
        nextPlayer.setOnPreparedListener { preparedPlayer ->
            if (player == preparedPlayer) {
                preparedPlayer.start()
                isPlaying = true
            }
        }
        nextPlayer.setOnCompletionListener { completedPlayer ->
            if (player == completedPlayer) {
                stop()
            }
        }
        nextPlayer.setOnErrorListener { erroredPlayer, _, _ ->
            if (player == erroredPlayer) {
                fail(id)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        nextPlayer.setDataSource(source.absolutePath)
        nextPlayer.prepareAsync()
    }

    private fun fail(id: Int) {
        // A failure for an id that is no longer active is dropped, for example after the user
        // switched recordings.
        if (activeId != id) return
        loadCall = null
        releasePlayer()
        activeId = null
        isPlaying = false
        failedIds = failedIds + id
    }

    private fun releasePlayer() {
        player?.let { mediaPlayer -> runCatching { mediaPlayer.release() } }
        player = null
        file?.delete()
        file = null
    }

    /**
     * The OkHttp Call may be attached after cancel was requested; attach checks the volatile flag
     * and cancels that late Call at once.
     */
    private class RecordCall {
        @Volatile
        private var call: Call? = null

        @Volatile
        private var cancelled = false

        fun attach(next: Call) {
            call = next
            if (cancelled) {
                next.cancel()
            }
        }

        fun cancel() {
            cancelled = true
            call?.cancel()
        }
    }

    private companion object {
        fun dir(context: Context): File =
            File(context.cacheDir, "call-records").also { it.mkdirs() }
    }
}
