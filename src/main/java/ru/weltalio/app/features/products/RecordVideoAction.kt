/*
 * Bundles everything record needs into a no-argument function usable as a click callback.
 */
package ru.weltalio.app.features.products

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

/** Click handler that records a new video. */
internal class RecordVideoAction(
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val productId: Int,
    private val captureFile: MutableState<File>,
    private val recorder: ManagedActivityResultLauncher<Uri, Boolean>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * The same MutableState holders are passed on every click, so record reads their current
     * values rather than a snapshot.
     */
    override fun invoke() = record(context, cameraPermission, productId, captureFile, recorder, error)
}
