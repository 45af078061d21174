package ru.weltalio.app.features.products

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import androidx.activity.result.contract.ActivityResultContracts

// Пределы записи для системной камеры: длина в секундах и размер файла в байтах.
internal const val MAX_VIDEO_SECONDS = 122
/**
 * 200 MiB is 209,715,200 bytes, kept as Long because the size extra is a long.
 */
private const val MAX_VIDEO_BYTES: Long = 200L * 1024 * 1024

/**
 * Контракт записи видео с пределами длительности и размера файла,
 * переданными системной камере через extras.
 */
internal class CaptureVideoLimited : ActivityResultContracts.CaptureVideo() {
    /**
     * Limits reach the camera only as extras added to the base contract's intent.
     */
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_VIDEO_SECONDS)
            .putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_VIDEO_BYTES)
}
