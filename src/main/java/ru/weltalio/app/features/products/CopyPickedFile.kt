/*
 * Copies the content behind a picked Uri into the app cache under video/pick-<productId><ext> and
 * returns that file. It returns null if the input stream cannot be opened or if anything throws.
 */
package ru.weltalio.app.features.products

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.runCatching

/** Копирует выбранный из галереи файл во временную папку и возвращает его. */
internal fun copyPickedFile(context: Context, productId: Int, ext: String, uri: Uri): File? =
    runCatching {
        val dir = File(context.cacheDir, "video").apply { mkdirs() }
        // The name depends only on product id and extension, so a repeat pick for the same product
        // overwrites the previous copy.
        val out = File(dir, "pick-$productId$ext")
        // A null stream skips file creation and returns null.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(out).use { input.copyTo(it) }
        } ?: return@runCatching null
        out
    }.getOrNull()
