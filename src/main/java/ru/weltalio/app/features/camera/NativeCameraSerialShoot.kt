package ru.weltalio.app.features.camera

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Снимки серийной съёмки читаются целиком в память одним проходом и отправляются через общую
 * точку [nativeCameraButtonSend].
 *
 * [finally] удаляет КАЖДУЮ копию ([NativeCameraShot.cleanup]) независимо от исхода чтения и
 * отправки (или броска внутри любого из них).
 */
suspend fun nativeCameraSerialShoot(
    shots: List<NativeCameraShot>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    sent: MutableIntState,
    total: MutableIntState,
    upload: suspend (ByteArray) -> Unit,
) {
    try {
        // Every shot is read before any upload starts. A failed read aborts the whole series with
        // nothing sent, and all images sit in memory together.
        val firstByteArrays = shots.map { it.readBytes() }
        nativeCameraButtonSend(
            busy = busy, error = error, sent = sent, total = total,
            upload = upload, shots = firstByteArrays,
        )
    } finally {
        shots.forEach { it.cleanup() }
    }
}
