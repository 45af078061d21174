/*
 * Downloads a file by URL with the given OkHttp client on the IO dispatcher and decides between
 * video and image from its MIME type. It then writes the file into a Weltalio folder under Movies
 * or Pictures. Before Android 10 it writes a plain File and asks the media scanner to index it.
 * From Android 10 it inserts a pending MediaStore row, writes the bytes and then clears the
 * pending flag. Any failure, including a non-success HTTP code, comes back as a failed Result
 * instead of a thrown exception.
 */
package ru.weltalio.app.core

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Сохранение фото и видео по ссылке в галерею телефона: «Pictures/Weltalio», «Movies/Weltalio». */
object GallerySaver {
    private const val FOLDER = "Weltalio"

    /** До Android 10 для записи в общую папку нужно разрешение WRITE_EXTERNAL_STORAGE. */
    fun needsLegacyPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    suspend fun save(context: Context, http: OkHttpClient, url: String, name: String): Result<Uri> =
        withContext(Dispatchers.IO) {
            runCatching {
                val (bytes, mime) = http.newCall(Request.Builder().url(url).build()).execute().use { res ->
                    if (!res.isSuccessful) throw IOException("Файл не скачался (${res.code}).")
                    val body = res.body!!
                    // Only type and subtype are kept, so parameters such as charset are dropped;
                    // with no content type, a URL whose path without the query ends in ".mp4" in
                    // any case becomes video/mp4, e.g. "a/clip.MP4?t=1", and anything else becomes
                    // image/jpeg.
                    body.bytes() to (body.contentType()?.let { "${it.type}/${it.subtype}" }
                        ?: if (url.substringBefore('?').endsWith(".mp4", true)) "video/mp4" else "image/jpeg")
                }
                val video = mime.startsWith("video/")
                // The extension follows only the video flag, so an image/png response is still
                // saved with ".jpg".
                val fileName = name + if (video) ".mp4" else ".jpg"
                val directory = if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                if (needsLegacyPermission()) {
                    val dir = File(Environment.getExternalStoragePublicDirectory(directory), FOLDER).apply { mkdirs() }
                    val file = File(dir, fileName).apply { writeBytes(bytes) }
                    MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf(mime), null)
                    Uri.fromFile(file)
                } else {
                    val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, mime)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/$FOLDER")
                        // A pending entry stays hidden from other apps until the update below sets
                        // IS_PENDING back to 0.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val resolver = context.contentResolver
                    val uri = resolver.insert(collection, values) ?: throw IOException("Галерея недоступна.")
                    try {
                        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("Галерея недоступна.")
                    } catch (e: Exception) {
                        // Deleting the inserted row on a failed write keeps an empty pending entry
                        // out of the gallery before the error is rethrown.
                        resolver.delete(uri, null, null)
                        throw e
                    }
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                    uri
                }
            }
        }
}
