/*
 * Streams a content URI as an OkHttp request body; each writeTo call opens a new stream from the
 * ContentResolver and copies it into the sink, reporting the constructor's type and length.
 */
package ru.weltalio.app.core.video

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * RequestBody поверх ContentResolver’а: байты читаются из потока прямо в okio-sink при записи, а не
 * буферизуются целиком.
 */
class UriRequestBody(
    private val resolver: ContentResolver,
    private val uri: Uri,
    mime: String,
    private val length: Long,
) : RequestBody() {
    private val type = mime.toMediaTypeOrNull()

    override fun contentType(): MediaType? = type

    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        val stream = resolver.openInputStream(uri)
            ?: throw IOException("Файл видео недоступен")
        // use closes the source even if writeAll throws mid-upload.
        stream.source().use(sink::writeAll)
    }
}
