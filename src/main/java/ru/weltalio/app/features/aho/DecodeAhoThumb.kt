/*
 * Decodes image bytes into a Compose ImageBitmap, returning null when BitmapFactory cannot decode
 * them.
 */
package ru.weltalio.app.features.aho

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

suspend fun decodeAhoThumb(bytes: ByteArray): ImageBitmap? {
  val bmp =
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
  return if (bmp != null) bmp.asImageBitmap() else null
}
