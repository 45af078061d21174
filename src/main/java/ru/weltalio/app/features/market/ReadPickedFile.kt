package ru.weltalio.app.features.market

import android.content.Context
import android.net.Uri
import ru.weltalio.app.core.PickedFile
import ru.weltalio.app.core.PickedFiles

/**
 * Чтение выбранного файла биржи в [PickedFile] перед отправкой через [PickedFiles].
 * Null, если файл не прочитан.
 */
suspend fun readPickedFile(context: Context, uri: Uri): PickedFile? =
    PickedFiles.read(context, uri)
