package ru.weltalio.app.core.video

import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/** Оборачивает тело загрузки и сообщает в [onProgress], сколько ушло.
 *  На каждом write() проверяет [isCancelled] и при отмене обрывает запись через IOException. */
internal class ProgressRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (sent: Long, total: Long) -> Unit,
    private val isCancelled: () -> Boolean,
) : RequestBody() {

    override fun contentType() = delegate.contentType()
    override fun contentLength() = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        // Прогресс сообщается при смене процента, а не на каждый write().
        var lastPct = -1
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                // Checked before each chunk, so a cancel stops the upload at the next write. The
                // IOException propagates out of writeTo and fails the call.
                if (isCancelled()) throw IOException("Canceled by user")
                super.write(source, byteCount)
                sent += byteCount
                // With total 1000 and 250 sent, pct is 25. An unknown (-1) or zero total keeps pct
                // at -1, equal to the start value, so nothing is reported.
                val pct = if (total > 0) (sent * 100 / total).toInt() else -1
                if (pct != lastPct) {
                    lastPct = pct
                    onProgress(sent, total)
                }
            }
        }.buffer()
        delegate.writeTo(counting)
        // buffer() holds bytes until flushed; without this the tail and final progress may never
        // reach the sink.
        counting.flush()
    }
}
