/*
 * Pairs an integer key with a photo's Uri; equality compares both.
 */
package ru.weltalio.app.features.donors

import android.net.Uri

internal data class PendingPhoto(
    val key: Int,
    val uri: Uri,
)
