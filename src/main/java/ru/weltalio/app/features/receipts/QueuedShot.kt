package ru.weltalio.app.features.receipts

import android.net.Uri

/** Снимок в очереди. */
internal data class QueuedShot(val key: Int, val uri: Uri, val order: Int, val missing: Set<Int>? = null)
