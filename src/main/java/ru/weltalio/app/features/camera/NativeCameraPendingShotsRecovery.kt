package ru.weltalio.app.features.camera

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import ru.weltalio.app.core.ImageCompressor
import ru.weltalio.app.core.net.humanized

/**
 * Догруз отложенных снимков: каждый снимок из [chosen] читается, сжимается с учётом поворота и
 * отправляется через [upload]; прогресс и итоговое сообщение пишутся в состояния экрана.
 */
suspend fun nativeCameraPendingShotsRecovery(
    chosen: List<Pair<Uri, Int>>,
    turned: SnapshotStateMap<String, Int>,
    context: Context,
    busy: MutableState<Boolean>,
    sent: MutableIntState,
    total: MutableIntState,
    upload: suspend (ByteArray) -> Unit,
    message: MutableState<String?>,
) {
    busy.value = true
    sent.intValue = 0
    total.intValue = chosen.size
    var done = 0
    for ((uri, rotation) in chosen) {
        val raw = readUri(context, uri)
        // An unreadable uri is skipped with no message and isn't counted in done, so the series
        // stays in the registry.
        if (raw != null) {
            try {
                val jpeg = ImageCompressor.compressJpeg(raw, rotationDegrees = rotation) ?: raw
                upload(jpeg)
                done++
                // Загружен на сервер → снимаем отметку в общем реестре. На провале снимок НЕ трогаем —
                // он остаётся в реестре.
                CameraSession.markDone(context, uri.toString())
            } catch (e: CancellationException) {
                // Rethrown so cancellation stops the loop. The generic catch below would otherwise
                // swallow it and keep uploading.
                throw e
            } catch (e: Exception) {
                // Whenever anything fails, the summary below replaces this text, so it is visible
                // only during the loop.
                message.value = e.humanized()
            }
        }
        // Прогресс тикает на КАЖДЫЙ обработанный снимок — и на успех, и на битый/упавший.
        sent.intValue++
    }
    turned.clear()
    // Стереть серию из реестра ТОЛЬКО если догрузили ВСЕ: на частичном сбое серия остаётся в реестре.
    if (done == chosen.size) CameraSession.clear(context)
    busy.value = false
    // With empty chosen, done == size == 0, so the registry is cleared and the message is null.
    message.value = when {
        // Не всё дошло — сообщаем, сколько загружено из скольких.
        done < chosen.size ->
            "Загружено $done из ${chosen.size}. Остальные сохранены для повтора при открытии карточки."
        done > 0 -> "Догрузил $done ${if (done == 1) "снимок" else "снимка(ов)"}"
        else -> null
    }
}
