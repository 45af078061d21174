/*
 * DisposableEffect cleanup that disconnects the chat socket when the effect leaves composition or
 * restarts.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.DisposableEffectResult

internal class MarketSocketDisposer(
    private val socket: MarketChatSocket,
) : DisposableEffectResult {
    override fun dispose() {
        socket.disconnect()
    }
}
