package ru.weltalio.app.features.crm

import android.content.Context
import android.net.Uri
import ru.weltalio.app.core.PickedFile
import ru.weltalio.app.core.PickedFiles

/**
 * Reads the picked URI through PickedFiles with the given context; null when it can't be read.
 */
internal fun readPickedFile(
    context: Context,
    uri: Uri,
): PickedFile? =
    PickedFiles.read(context, uri)
