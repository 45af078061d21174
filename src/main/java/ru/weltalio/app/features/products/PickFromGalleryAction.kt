/*
 * Wraps the gallery launcher as a no-argument function, so it can serve directly as a click
 * callback that calls pickFromGallery.
 */
package ru.weltalio.app.features.products

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

/** Click handler that opens the gallery picker. */
internal class PickFromGalleryAction(
    private val galleryPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() = pickFromGallery(galleryPicker)
}
