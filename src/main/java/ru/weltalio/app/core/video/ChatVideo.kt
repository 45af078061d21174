/*
 * Decides whether a picked or freshly recorded video can be sent in chat, and produces either a
 * ready upload description, a user-facing rejection or a not-a-video verdict. prepare drives the
 * flow: probe reads the tracks, sizeOf and sourceExt add byte size and extension, a fast path
 * sends qualifying sources untouched, and everything else goes through transcode. transcode runs a
 * Media3 Transformer export on the main thread and polls it until a CompletableDeferred resolves.
 * Temporary outputs live under workDir and are deleted on every failure path, including
 * cancellation.
 */
package ru.weltalio.app.core.video

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.weltalio.app.core.video.VideoPrepResult.NotVideo
import ru.weltalio.app.core.video.VideoPrepResult.Ready
import ru.weltalio.app.core.video.VideoPrepResult.Rejected
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

/** Видео в чате — prepare-механизм: любое видео приводится к виду, пригодному для
 *  отправки. Видео, УЖЕ попадающее в «зелёный коридор» (avc-видео ≤ 720 p,
 *  ≤ 150 МБ, mp4/m4v), отправляется как есть — без перекодирования на телефоне.
 *  Всё остальное (не-avc, больше 720p, HDR, больше 150 МБ) перекодируется
 *  Jetpack Media3 Transformer на устройстве; если ужать ≤ 150 МБ нельзя — отправка
 *  отклоняется с понятным сообщением. */
object ChatVideo {
    /**
     * Suffixes are checked after lowercasing and stripping the query, so "clip.MP4?t=1" matches
     * ".mp4".
     */
    private val FEED_VIDEO_EXTS = listOf(".mp4", ".mov", ".m4v")
    private val UPLOADABLE_EXTS = listOf(".mp4", ".mov", ".m4v")
    /**
     * A broader set used only to recognise and name sources; .webm, .3gp and .mkv never qualify
     * for sending as-is.
     */
    private val SOURCE_VIDEO_EXTS =
        listOf(".mp4", ".mov", ".m4v", ".webm", ".3gp", ".mkv")

    /** Лимиты/параметры видео. */
    const val MAX_BYTES = 150L * 1_048_576L // 150 МБ
    /**
     * Compared against the probed duration in milliseconds; a duration of 0 (unknown) always
     * passes.
     */
    const val MAX_DURATION_MS = 182_000L    // 3 мин + 2 с допуска
    const val RECORD_SECONDS = 120          // лимит записи видеокамерой, секунды
    /**
     * Applies to the shorter side, so 1920x1080 and 1080x1920 both give 1080 and both exceed the
     * target.
     */
    private const val TARGET_SHORT_SIDE = 720
    private const val TARGET_BITRATE = 3_000_000

    fun isVideoUrl(url: String?): Boolean {
        // A null url, or one whose path has no matching suffix, yields false.
        val path = url?.substringBefore('?')?.lowercase(Locale.ROOT) ?: return false
        return FEED_VIDEO_EXTS.any { path.endsWith(it) }
    }

    /** Это ВИДЕО (а не картинка/файл)? По MIME провайдера; если он неизвестен или
     *  «application/octet-stream» — по расширению display-name. */
    fun isVideo(context: Context, uri: Uri): Boolean {
        // A provider that throws is treated like one that reports no type.
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
        if (mime != null) {
            if (mime.startsWith("video/")) return true
            // Any concrete non-video type is final; only a null type or "application/octet-stream"
            // falls through to the name check.
            if (mime != "application/octet-stream") return false
        }
        val name = displayName(context, uri)?.lowercase(Locale.ROOT) ?: return false
        return SOURCE_VIDEO_EXTS.any { name.endsWith(it) }
    }

    /** Размер источника, байты — или null, если не определить. */
    fun sizeOf(context: Context, uri: Uri): Long? = if (uri.scheme == "file") {
        // A missing file reports length 0, which takeIf turns into null, so 0 never reaches
        // callers as a size.
        uri.path?.let { File(it).length() }?.takeIf { it > 0 }
    } else {
        runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.SIZE), null, null, null
            )?.use { c ->
                val col = c.getColumnIndex(OpenableColumns.SIZE)
                // A null SIZE cell or an empty cursor gives null rather than 0.
                if (col >= 0 && c.moveToFirst() && !c.isNull(col)) c.getLong(col) else null
            }
        }.getOrNull()?.takeIf { it > 0 }
    }

    /** Имя источника (display-name) или null, если не определить. */
    private fun displayName(context: Context, uri: Uri): String? =
        if (uri.scheme == "file") uri.lastPathSegment
        else runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { c ->
                val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // For non-file schemes the name comes from the provider's DISPLAY_NAME column; a
                // failing query yields null.
                if (col >= 0 && c.moveToFirst()) c.getString(col) else null
            }
        }.getOrNull()

    /** Расширение источника (lowercase, с точкой): display-name → тип контента.
     *  null — ни по имени, ни по типу не определить. */
    private fun sourceExt(context: Context, uri: Uri): String? {
        // The display name wins over the MIME type, so a file named "x.webm" gets ".webm" even if
        // the provider reports video/mp4.
        displayName(context, uri)?.lowercase(Locale.ROOT)
            ?.let { name -> SOURCE_VIDEO_EXTS.firstOrNull { name.endsWith(it) } }
            ?.let { return it }
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
            ?: return null
        // Only three MIME types map back to an extension; any other type leaves the extension
        // unknown.
        return when (mime) {
            "video/quicktime" -> ".mov"
            "video/mp4" -> ".mp4"
            "video/x-m4v", "video/m4v" -> ".m4v"
            else -> null
        }
    }

    /**
     * Any extension other than .mov and .m4v, including .mp4, maps to video/mp4.
     */
    private fun mimeForExt(ext: String): String = when (ext) {
        ".mov" -> "video/quicktime"
        ".m4v" -> "video/x-m4v"
        else -> "video/mp4"
    }

    /** Имя файла для сервера: префикс VID_, метка времени и расширение источника. */
    private fun serverName(ext: String): String {
        // The stamp has one-second resolution, so two names made within the same second are
        // identical.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "VID_" + stamp + ext
    }

    /**
     * mkdirs runs on every call and its result is ignored; an already existing directory is fine.
     */
    internal fun workDir(context: Context): File =
        File(context.cacheDir, "video").apply { mkdirs() }

    /** Сведения о дорожках источника. */
    private data class Probe(
        val durationMs: Long,
        val width: Int,
        val height: Int,
        val videoMime: String?,
        val audioMime: String?,
        val hdr: Boolean,
    )

    /**
     * Returns null only when neither MediaExtractor nor MediaMetadataRetriever reports a video
     * track; audio-only sources therefore count as not video.
     */
    private fun probe(context: Context, uri: Uri): Probe? {
        var width = 0
        var height = 0
        var durUs = 0L
        var videoMime: String? = null
        var audioMime: String? = null
        var hdr = false
        // MediaExtractor первичен (реальные дорожки); MMR — добор (длительность, размеры,
        // наличие видео).
        val mx = MediaExtractor()
        try {
            mx.setDataSource(context, uri, null)
            for (i in 0 until mx.trackCount) {
                val f = mx.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                when {
                    // Only the first video track and the first audio track are recorded; later
                    // tracks of the same kind are skipped.
                    mime.startsWith("video/") && videoMime == null -> {
                        videoMime = mime
                        if (f.containsKey(MediaFormat.KEY_WIDTH)) width = f.getInteger(MediaFormat.KEY_WIDTH)
                        if (f.containsKey(MediaFormat.KEY_HEIGHT)) height = f.getInteger(MediaFormat.KEY_HEIGHT)
                        if (f.containsKey(MediaFormat.KEY_DURATION)) durUs = f.getLong(MediaFormat.KEY_DURATION)
                        if (f.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                            val tf = f.getInteger(MediaFormat.KEY_COLOR_TRANSFER)
                            // HDR is recognised only by the PQ (ST 2084) and HLG transfer
                            // functions; any other or missing transfer leaves hdr false.
                            hdr = tf == MediaFormat.COLOR_TRANSFER_ST2084 ||
                                tf == MediaFormat.COLOR_TRANSFER_HLG
                        }
                    }
                    mime.startsWith("audio/") && audioMime == null -> audioMime = mime
                }
            }
        } catch (_: Exception) {
            // Контейнер не распознан экстрактором — добираем через MMR ниже.
        } finally {
            mx.release()
        }
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, uri)
            // The retriever reports milliseconds; multiplying by 1000 keeps durUs in microseconds,
            // and a positive value here overrides the extractor's duration.
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.takeIf { it > 0 }?.let { durUs = it * 1000L }
            if (width == 0 || height == 0) {
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull()?.let { width = it }
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull()?.let { height = it }
            }
            // "video/unknown" never equals the AVC type, so such a source can never take the
            // send-as-is paths in prepare and always goes through transcode.
            if (videoMime == null && mmr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO
                ) == "yes") videoMime = "video/unknown" // неизвестный формат → только перекодирование
        } catch (_: Exception) {
            // нечитаемое — решает то, что уже прочитано
        } finally {
            mmr.release()
        }
        if (videoMime == null) return null
        /**
         * Converts back to milliseconds, e.g. 125,000,000 µs becomes 125,000 ms.
         */
        return Probe(durUs / 1000L, width, height, videoMime, audioMime, hdr)
    }

    /**
     * Готовит источник [source] к отправке. Возвращает [VideoPrepResult.Ready] с файлом
     * для аплоада, [VideoPrepResult.Rejected] с понятным сообщением, если видео обработать
     * или сжать ≤ 150 МБ не вышло, и [VideoPrepResult.NotVideo], если это не видео.
     *
     * @param recordedTemp временный файл свежей записи камеры или null.
     * @param onProgress прогресс 0..100 или null (неизвестно).
     */
    suspend fun prepare(
        context: Context,
        source: Uri,
        recordedTemp: File? = null,
        onProgress: (Int?) -> Unit = {},
    ): VideoPrepResult {
        val app = context.applicationContext
        // A null probe means a camera recording is unreadable (rejected), while a picked item
        // simply is not video.
        val pr = withContext(Dispatchers.IO) { probe(app, source) }
            ?: return if (recordedTemp != null) {
                Rejected("Не удалось прочитать снятое видео. Попробуйте снять ещё раз.", false)
            } else NotVideo
        if (pr.durationMs > MAX_DURATION_MS) {
            return Rejected(
                if (recordedTemp != null) {
                    "Снятое видео длиннее 3 минут — такое не отправить. Снимите покороче."
                } else {
                    "Видео длиннее 3 минут — обрежьте его в галерее и отправьте снова."
                },
                false
            )
        }

        val size = withContext(Dispatchers.IO) { sizeOf(app, source) }
        // A recording whose extension cannot be determined is assumed to be .mp4; a picked source
        // stays null.
        val srcExt = withContext(Dispatchers.IO) { sourceExt(app, source) }
            ?: if (recordedTemp != null) ".mp4" else null

        // «Зелёный коридор»: видео отправляется как есть — avc, ≤ 720p (min side),
        // SDR, ≤ 150 МБ, mp4/m4v. Всё, что в коридор не лезет, перекодируется на телефоне.
        val shortSide = minOf(pr.width, pr.height)
        // Every condition must hold: e.g. a 1280x720 AVC/AAC .mp4 of 100 MB passes, while the same
        // clip as .mov, or with an unknown size or 0x0 dimensions, falls through to transcoding.
        if (srcExt != null && size != null && size <= MAX_BYTES &&
            pr.videoMime == MediaFormat.MIMETYPE_VIDEO_AVC &&
            shortSide in 1..TARGET_SHORT_SIDE && !pr.hdr &&
            (pr.audioMime == null || pr.audioMime == MediaFormat.MIMETYPE_AUDIO_AAC) &&
            srcExt in listOf(".mp4", ".m4v")
        ) {
            // No conversion happens here; the original uri and recordedTemp are passed through
            // with an empty file list.
            return Ready(
                PreparedVideo(serverName(srcExt), mimeForExt(srcExt), size,
                    recordedTemp, source, emptyList(), true)
            )
        }

        // Не пускаем транскод в никуда на совсем забитом телефоне.
        val work = workDir(app)
        // usableSpace returns 0 when it cannot be determined, which falls outside 1 until 200 MB,
        // so the space check is skipped.
        val free = work.usableSpace
        // The threshold is 209,715,200 bytes; 50 MB free, for example, is rejected before any
        // export starts.
        if (free in 1 until 200L * 1_048_576L) {
            return Rejected(
                "На телефоне мало свободной памяти, видео не подготовить. " +
                    "Освободите место и попробуйте снова."
            )
        }

        // False for an SDR AVC source of at most 720p and 150 MB that missed the fast path only
        // because of its container or audio codec; it still goes through transcode, just without
        // the custom bitrate.
        val shouldReencode = pr.videoMime != MediaFormat.MIMETYPE_VIDEO_AVC ||
            shortSide > TARGET_SHORT_SIDE || pr.hdr ||
            (size != null && size > MAX_BYTES)
        // Scaling is driven only by resolution, e.g. a 1080p AVC clip is both scaled and
        // re-encoded.
        val needsScale = shortSide > TARGET_SHORT_SIDE
        val out = File(work, "chat_send_${System.currentTimeMillis()}.mp4")
        try {
            transcode(app, source, out, shouldReencode, needsScale, pr.hdr, onProgress)
        } catch (e: CancellationException) {
            // NonCancellable lets the cleanup run even though the coroutine is already cancelled;
            // the exception is then rethrown so cancellation propagates.
            withContext(NonCancellable + Dispatchers.IO) { out.delete() }
            throw e
        } catch (_: Exception) {
            // сбой трансформера — ниже пробуем отправить источник как есть
            withContext(Dispatchers.IO) { out.delete() }
        }
        // After a failed export the file was deleted above and length() is 0, so only a successful
        // export enters this branch.
        if (out.length() > 0) {
            // 150 MB is 157,286,400 bytes; an export larger than that is discarded and rejected.
            return if (out.length() <= MAX_BYTES) Ready(
                PreparedVideo(serverName(".mp4"), "video/mp4", out.length(), out,
                    Uri.fromFile(out), listOf(out), false)
            ) else {
                withContext(Dispatchers.IO) { out.delete() }
                Rejected(
                    "Даже после сжатия видео больше 150 МБ — обрежьте его в галерее и " +
                        "отправьте снова.",
                    false
                )
            }
        }
        // Removes a zero-length output left behind by an export that produced nothing.
        withContext(Dispatchers.IO) { out.delete() }

        // Перекодирование не удалось, но сам источник подходит и влезает — отправляем как есть.
        if (size != null && size <= MAX_BYTES && srcExt != null && srcExt in UPLOADABLE_EXTS) {
            return Ready(
                PreparedVideo(serverName(srcExt), mimeForExt(srcExt), size, recordedTemp,
                    source, emptyList(), true)
            )
        }
        // The message depends only on whether the known size exceeded the limit; an unknown size
        // gets the generic text.
        return Rejected(
            if (size != null && size > MAX_BYTES)
                "Видео больше 150 МБ, а сжать его на этом телефоне не получилось. " +
                    "Обрежьте ролик и отправьте снова."
            else
                "Не получилось подготовить это видео на телефоне. Попробуйте снять " +
                    "заново или выбрать другой ролик."
        )
    }

    /** Перекодирование в H.264/AAC: при needsScale — до 720 по короткой стороне, при
     *  reencode — с битрейтом 3 Мбит/с. Прогресс — через Transformer.getProgress.
     *  Выполняется на Main. `onProgress(null)` — неизвестно. */
    private suspend fun transcode(
        context: Context,
        source: Uri,
        out: File,
        reencode: Boolean,
        needsScale: Boolean,
        hdr: Boolean,
        onProgress: (Int?) -> Unit,
    ) = withContext(Dispatchers.Main) {
        // The empty first list means no audio processors; the only video effect is the resize.
        val effects = if (needsScale) Effects(
            emptyList(),
            listOf(Presentation.createForShortSide(TARGET_SHORT_SIDE))
        ) else Effects.EMPTY
        // The whole source is exported; no clipping is configured.
        val item = EditedMediaItem.Builder(MediaItem.fromUri(source))
            .setEffects(effects).build()
        val composition = Composition.Builder(
            EditedMediaItemSequence.withAudioAndVideoFrom(listOf(item))
        ).apply {
            // HDR переводим в SDR (tone mapping через OpenGL)
            if (hdr && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Below Android 10 this mode is not set, so an HDR source is exported with the
                // composition's default HDR handling.
                setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
            }
        }.build()
        // The listener callbacks complete this deferred, which turns the callback-based export
        // into something the loop below can await.
        val done = CompletableDeferred<Unit>()
        val transformer = Transformer.Builder(context).apply {
            setVideoMimeType(MediaFormat.MIMETYPE_VIDEO_AVC)
            setAudioMimeType(MediaFormat.MIMETYPE_AUDIO_AAC)
            // Without reencode the default encoder factory is used; setEnableFallback lets the
            // encoder adjust requested settings the device cannot support.
            if (reencode) setEncoderFactory(
                DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder().setBitrate(TARGET_BITRATE).build()
                    )
                    .setEnableFallback(true)
                    .build()
            )
            addListener(object : Transformer.Listener {
                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                    done.complete(Unit)
                }

                override fun onError(
                    composition: Composition,
                    exportResult: ExportResult,
                    exportException: ExportException
                ) {
                    done.completeExceptionally(exportException)
                }
            })
        }.build()
        // Output is always written as MP4 to out, regardless of the source container.
        transformer.start(composition, out.absolutePath)
        val holder = ProgressHolder()
        try {
            // The loop reports progress about every 400 ms; withTimeoutOrNull returns null on
            // timeout instead of throwing, so the loop just polls again.
            while (!done.isCompleted) {
                val st = transformer.getProgress(holder)
                // When the state is not PROGRESS_STATE_AVAILABLE, null is reported so the UI can
                // show indeterminate progress.
                onProgress(if (st == Transformer.PROGRESS_STATE_AVAILABLE) holder.progress else null)
                withTimeoutOrNull(400) { done.await() }
            }
            // Rethrows the ExportException from onError, which prepare catches before falling back
            // to the source.
            done.await() // финальный вердикт (или исключение)
        } catch (e: CancellationException) {
            // Stops the export when the coroutine is cancelled; prepare then deletes the partial
            // output.
            transformer.cancel() // остановить экспорт при отмене
            throw e
        }
    }
}
