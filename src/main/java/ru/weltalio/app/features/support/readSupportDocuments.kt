package ru.weltalio.app.features.support

import android.content.Context
import android.net.Uri
import ru.weltalio.app.core.PickedFile
import ru.weltalio.app.core.PickedFiles

/** Прочитать документы из [uris]; `null` — файл не прочитан. */
internal fun readSupportDocuments(uris: List<Uri>, context: Context): List<PickedFile?> =
    uris.map { uri -> PickedFiles.read(context, uri) }
