/*
 * Keeps one WebSocket open to an order's chat and passes its frames to the onMessage and onRead
 * callbacks. connect runs open on the IO dispatcher. open gets a token, opens the socket through
 * the client's OkHttp instance and starts the ping loop. Listener callbacks act only for the
 * socket currently stored, and each drop goes through handleDrop, which schedules a new open. The
 * shared closed flag, set by disconnect, stops the ping loop, the reconnects and further opens.
 */
package ru.weltalio.app.features.market

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import ru.weltalio.app.core.ApiConfig
import ru.weltalio.app.core.net.ApiClient
import ru.weltalio.app.core.net.TokenStore
import ru.weltalio.app.core.net.appJson

/**
 * WS чата сделки с реконнектом и пингом.
 * URL: wss://<host>/ws/market/orders/<id>/chat/?token=<access>. Перед open проверяется exp у access:
 * если он скоро истечёт — сначала refresh. При обрыве — реконнект через 4с.
 * Шлём {"type":"ping"} каждые 25с.
 */
class MarketChatSocket(
    private val client: ApiClient,
    private val orderId: Int,
    private val scope: CoroutineScope,
) {
    /**
     * Becomes true only when the server sends a "connected" frame, and send and sendRead do
     * nothing until then.
     */
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    var onMessage: ((MarketMessageDTO) -> Unit)? = null
    var onRead: (() -> Unit)? = null

    private var socket: WebSocket? = null
    private var pingJob: Job? = null
    private var closed = false

    fun connect() {
        // Resets the flag so that an instance stopped with disconnect can open again.
        closed = false
        scope.launch(Dispatchers.IO) { open() }
    }

    fun disconnect() {
        closed = true
        pingJob?.cancel()
        pingJob = null
        // Clearing socket makes the listener's identity checks reject any later callbacks from the
        // old socket, so no reconnect follows.
        socket?.close(1001, null)
        socket = null
        _connected.value = false
    }

    /**
     * Returns false when there is no socket or it is not yet confirmed; otherwise returns OkHttp's
     * result for queuing the frame.
     */
    fun send(text: String): Boolean {
        val sock = socket ?: return false
        if (!_connected.value) return false
        return sock.send(
            JSONObject().put("type", "message").put("text", text).toString(),
        )
    }

    fun sendRead() {
        if (_connected.value) socket?.send("""{"type":"read"}""")
    }

    private suspend fun open() {
        if (closed) return
        // If there is no token or the refresh fails, nothing schedules a retry, and the chat stays
        // offline until connect is called again.
        val token = freshToken() ?: return
        val base = ApiConfig.baseUrl
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        val url = "$base/ws/market/orders/$orderId/chat/?token=$token"
        socket = client.http.newWebSocket(
            Request.Builder().url(url).build(),
            Listener(),
        )
        // Pinging starts before the server confirms the connection, and schedulePing cancels the
        // previous loop so reconnects do not stack loops.
        schedulePing()
    }

    /** Access-токен; если до истечения меньше 30с — сначала refresh. Null, если токена нет или refresh не удался. */
    private suspend fun freshToken(): String? {
        val token = client.tokenStore.accessToken ?: return null
        val exp = TokenStore.expirationMillis(token) ?: return token
        // For example, a token that expires in 20_000 ms is below 30_000, so it is refreshed
        // first.
        if (exp - System.currentTimeMillis() >= 30_000L) return token
        return try {
            client.refresh().access
        } catch (_: Throwable) {
            null
        }
    }

    private fun schedulePing() {
        pingJob?.cancel()
        pingJob = scope.launch(Dispatchers.IO) {
            while (!closed) {
                delay(25_000L)
                // Checks again because disconnect may have run during the 25-second wait.
                if (closed) break
                socket?.send("""{"type":"ping"}""")
            }
        }
    }

    private fun handleDrop() {
        if (closed) return
        _connected.value = false
        // A socket can report both onClosing and onClosed, but once socket is null the later
        // callback fails its identity check, so each drop schedules only one reconnect.
        socket = null
        // реконнект через 4с, если сокет не закрыт и ещё не переподключён
        scope.launch(Dispatchers.IO) {
            delay(4_000L)
            if (!closed && socket == null) open()
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== socket) return
            val obj = try { JSONObject(text) } catch (_: Throwable) { return }
            // optString gives "" when "type" is missing, so such frames and unknown types are
            // ignored.
            when (obj.optString("type")) {
                "connected" -> _connected.value = true
                "read" -> onRead?.invoke()
                "message" -> {
                    val msg = obj.optJSONObject("message") ?: return
                    val dto = try {
                        appJson.decodeFromString(
                            MarketMessageDTO.serializer(),
                            msg.toString(),
                        )
                    } catch (_: Throwable) {
                        null
                    }
                    if (dto != null) onMessage?.invoke(dto)
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket === socket) handleDrop()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close so that the closing handshake completes.
            webSocket.close(1000, null)
            if (webSocket === socket) handleDrop()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket === socket) handleDrop()
        }

        /**
         * Does not set connected, because the connection counts as ready only after the server's
         * "connected" frame.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
        }
    }
}
