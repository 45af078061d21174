package ru.weltalio.app.core

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** Файл, выбранный пользователем: имя, MIME-тип и содержимое. */
data class PickedFile(val name: String, val mime: String, val bytes: ByteArray)

/** Чтение файла, выбранного через системный пикер. */
object PickedFiles {
    /** Имя, тип и байты файла по [uri]; null — файл не прочитан. */
    fun read(context: Context, uri: Uri): PickedFile? = runCatching {
        val resolver = context.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment ?: "file"
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        PickedFile(name, resolver.getType(uri) ?: "application/octet-stream", bytes)
    }.getOrNull()
}
