package ru.weltalio.app.core.video

import android.content.Context
import java.io.InterruptedIOException
import okhttp3.MultipartBody
import okhttp3.RequestBody
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.TokenStore
import ru.weltalio.app.core.net.humanized

/**
 * Shared plumbing for the authenticated video-upload POSTs:
 *
 *  - **Timeouts sized for slow uploads.** [WRITE_TIMEOUT_SECONDS] covers sending the body,
 *    [READ_TIMEOUT_SECONDS] waiting for the server's response after the body is sent.
 *  - **A fresh access token.** [freshenAuth] refreshes it right before the upload.
 *  - **Honest errors.** [humanize] turns a failure into a Russian message for the user.
 */
object VideoUpload {
    const val WRITE_TIMEOUT_SECONDS = 600L      // body transfer
    const val READ_TIMEOUT_SECONDS = 600L       // waiting for the response after the body is sent

    /**
     * Refresh the access token so it outlives a long upload. Returns the seconds the new token stays
     * valid (minus a 30-second margin, clamped to 300..3600), or null when there is no token or its
     * expiry is unknown.
     */
    suspend fun freshenAuth(client: ApiClient): Long? {
        // Passed to refresh as milliseconds: 840_000 ms is 14 minutes.
        val longTtl = 840_000L // 14 min
        client.refresh(longTtl)
        val token = client.tokenStore.accessToken
        val expiryMillis = token?.let { TokenStore.expirationMillis(it) } ?: return null
        // A token expiring 14 minutes from now gives 840 - 30 = 810 seconds. An already expired
        // one goes negative and is raised to 300, and a two-hour one is capped at 3600.
        val leftSeconds = (expiryMillis - System.currentTimeMillis()) / 1000
        return (leftSeconds - 30).coerceIn(300, 3600)
    }

    /**
     * Build the multipart body (text [fields] + one [fileField] file) and stream it with progress +
     * cancellation.
     */
    fun multipart(
        context: Context,
        fields: Map<String, String>,
        fileField: String,
        video: PreparedVideo,
        onProgress: (written: Long, total: Long) -> Unit,
        cancel: UploadCancel,
    ): RequestBody {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (name, value) -> multipart.addFormDataPart(name, value) }
        multipart.addFormDataPart(fileField, video.name, video.requestBody(context))
        // The cancel flag is read through a lambda, so a cancellation during streaming is seen
        // while the body is written.
        return ProgressRequestBody(multipart.build(), onProgress) { cancel.isCancelled }
    }

    fun humanize(e: Throwable): String {
        // Specific cases come before the generic message: 413 for size, 401 for a token that
        // expired mid-upload.
        if (e is ApiError.Http && e.status == 413) {
            return "Сервер не принял видео: слишком большой файл."
        }
        if (e is ApiError.Http && e.status == 401) {
            return "Видео грузилось дольше, чем действует вход (около 15 минут), и сервер его не принял. Попробуйте отправить по Wi‑Fi."
        }
        // SocketTimeoutException is a subclass of InterruptedIOException, so timed-out transfers
        // land here.
        if (e is ApiError.Network && e.cause is InterruptedIOException) {
            return "Сеть слишком медленная — видео не успело загрузиться. Попробуйте отправить по Wi‑Fi."
        }
        val base = humanized(e)
        // The first letter is lowercased so the generic message reads on after the colon.
        val lead = base.replaceFirstChar { it.lowercase() }
        return "Видео не отправилось: $lead"
    }
}
