/*
 * Reads a picture from a content Uri, takes its EXIF rotation and re-encodes it as JPEG at quality
 * 85, with the long side at most 2048 px. compress reads the bytes and hands them to compressJpeg,
 * which callers can also use directly with raw bytes and an explicit angle. Both return null
 * rather than throwing when anything fails.
 */
package ru.weltalio.app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream

/**
 * Сжатие фото перед отправкой: уменьшение до [MAX_SIDE] по длинной стороне, поворот по EXIF
 * (или явно заданный) и JPEG. null — снимок не прочитан.
 */
object ImageCompressor {
    private const val MAX_SIDE = 2048
    private const val QUALITY = 85

    fun compress(context: Context, uri: Uri): ByteArray? = runCatching {
        val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val rotation = ExifInterface(raw.inputStream()).rotationDegrees
        compressJpeg(raw, rotation)
    }.getOrNull()

    fun compressJpeg(raw: ByteArray, rotationDegrees: Int = 0): ByteArray? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Worked example for 5000x3000: 5000/2 = 2500 is at least 2048, so the sample becomes 2;
        // 5000/4 = 1250 is below 2048, so the loop stops. The decode is then about 2500 px wide,
        // and the matrix scale shrinks it by 2048/2500 = 0.8192.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotationDegrees.toFloat())
        }
        val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }.toByteArray()
    }.getOrNull()
}
