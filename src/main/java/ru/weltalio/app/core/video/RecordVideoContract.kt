package ru.weltalio.app.core.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

/** Запись видео штатной камерой в переданный URI с ограничением длительности. */
class RecordVideoContract(private val maxSeconds: Int) : ActivityResultContract<Uri, RecordVideoContract.Result>() {
    /**
     * `ok` reflects only the result code. `dataUri` may be null even on success, since the video
     * goes to the input URI.
     */
    class Result(val ok: Boolean, val dataUri: Uri?)

    override fun createIntent(context: Context, input: Uri): Intent =
        Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            // Камера пишет видео в переданный URI.
            .putExtra(MediaStore.EXTRA_OUTPUT, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxSeconds)
            // 1 — высокое качество.
            .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
            // Камере нужен доступ к URI на чтение и на запись.
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )

    /**
     * The camera may return no intent, so data is read null-safely.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Result =
        Result(resultCode == Activity.RESULT_OK, intent?.data)
}
