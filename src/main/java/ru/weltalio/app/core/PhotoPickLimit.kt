package ru.weltalio.app.core

import android.os.Build
import android.provider.MediaStore

private const val APP_PHOTO_PICK_LIMIT = 20

/** Сколько фото можно выбрать за раз: не больше [APP_PHOTO_PICK_LIMIT] и предела системного пикера. */
fun photoPickLimit(): Int {
    val system = if (Build.VERSION.SDK_INT >= 33) MediaStore.getPickImagesMaxLimit() else APP_PHOTO_PICK_LIMIT
    return minOf(APP_PHOTO_PICK_LIMIT, system).coerceAtLeast(2)
}
