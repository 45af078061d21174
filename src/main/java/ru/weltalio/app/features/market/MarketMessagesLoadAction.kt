/*
 * Wraps loadMarketMessages as a suspend lambda that holds the container and the three states the
 * load writes: the thread list, the error text and the loading flag.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal class MarketMessagesLoadAction(
    private val container: AppContainer,
    private val threads: MutableState<List<MessageThreadDTO>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        loadMarketMessages(container, threads, error, loading)
    }
}
