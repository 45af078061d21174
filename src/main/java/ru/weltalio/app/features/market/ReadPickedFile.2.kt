/*
 * Delegates reading the picked content uri to PickedFiles.read and passes its nullable PickedFile
 * result straight back.
 */
package ru.weltalio.app.features.market

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import ru.weltalio.app.core.PickedFile
import ru.weltalio.app.core.PickedFiles

private suspend fun CoroutineScope.readPickedFile(context: Context, uri: Uri): PickedFile? =
    PickedFiles.read(context, uri)
