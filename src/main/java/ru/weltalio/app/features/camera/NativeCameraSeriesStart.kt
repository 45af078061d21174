/*
 * Forwards the chosen photos, each a Uri paired with an Int, to nativeCameraButtonSendUris,
 * passing the callbacks, progress states, context and upload function through unchanged and doing
 * no work of its own.
 */
package ru.weltalio.app.features.camera

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Старт серийной съёмки: выбранные снимки [chosen] уходят через общую точку
 * [nativeCameraButtonSendUris].
 */
suspend fun nativeCameraSeriesStart(
    chosen: List<Pair<Uri, Int>>,
    onSeriesStart: () -> Unit,
    turned: SnapshotStateMap<String, Int>,
    sessionTarget: String,
    onSeriesDone: () -> Unit,
    onSeriesError: (String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    sent: MutableIntState,
    total: MutableIntState,
    context: Context,
    upload: suspend (ByteArray) -> Unit,
) {
    // Arguments are positional, so their order must match nativeCameraButtonSendUris's parameter
    // list; chosen goes last here although it is first in this function's signature.
    nativeCameraButtonSendUris(
        onSeriesStart, turned, sessionTarget, onSeriesDone, onSeriesError,
        busy, error, sent, total, context, upload, chosen,
    )
}
