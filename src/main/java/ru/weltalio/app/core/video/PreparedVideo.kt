package ru.weltalio.app.core.video

import android.content.Context
import android.net.Uri
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Готовое к отправке видео: байты лежат в файле [file] либо доступны по контент-URI.
 * RequestBody отдаёт их потоково, не загружая целиком в память.
 *
 * [temps] — временные файлы подготовки; [cleanup] удаляет их все, кроме переданного `keep`.
 */
class PreparedVideo(
    val name: String,
    val mime: String,
    val length: Long,
    val file: File?,
    private val uri: Uri,
    private val temps: List<File>,
    val isOriginal: Boolean,
) {
    /**
     * A real file streams from disk; otherwise the content URI is read through the application
     * context, so the body holds no Activity.
     */
    fun requestBody(context: Context): RequestBody = if (file != null) {
        file.asRequestBody(mime.toMediaType())
    } else {
        UriRequestBody(context.applicationContext.contentResolver, uri, mime, length)
    }

    fun cleanup(keep: File? = null) {
        // Delete failures are ignored. `keep` is compared with File equality, so it must name the
        // same path.
        temps.forEach { f -> if (f != keep) runCatching { f.delete() } }
    }
}
