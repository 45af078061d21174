package ru.weltalio.app.core.video

import okhttp3.Call

/**
 * Отменяемая отправка видео: держит текущий `Call` и умеет его `cancel()` — обрывает запрос посреди
 * заливки, а не ждёт конца.
 *
 * [attach] и [cancel] могут вызываться из разных потоков, поэтому поля volatile.
 */
class UploadCancel {
    @Volatile private var call: Call? = null

    /** Флаг выставляется в [cancel]; если отмена пришла раньше [attach], вызов обрывается сразу при подключении. */
    @Volatile var isCancelled: Boolean = false
        private set

    fun attach(call: Call) {
        this@UploadCancel.call = call
        if (isCancelled) call.cancel()
    }

    fun cancel() {
        // The flag is set before reading `call`. An `attach` racing with this either sees the flag
        // or has already stored the call, so the call is still cancelled.
        isCancelled = true
        call?.cancel()
    }
}
