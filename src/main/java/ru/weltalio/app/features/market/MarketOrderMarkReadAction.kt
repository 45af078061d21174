/*
 * Wraps markOrderChatRead as a suspend lambda that binds the socket, the read callback, the
 * container and the order id it needs.
 */
package ru.weltalio.app.features.market

import ru.weltalio.app.AppContainer

internal class MarketOrderMarkReadAction(
    private val socket: MarketChatSocket,
    private val onRead: () -> Unit,
    private val container: AppContainer,
    private val orderId: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        markOrderChatRead(socket, onRead, container, orderId)
    }
}
