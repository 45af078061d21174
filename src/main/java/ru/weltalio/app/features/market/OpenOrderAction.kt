/*
 * When invoked as a no-argument callback, it puts its captured order into the shared opened-order
 * state.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState

internal class OpenOrderAction(
    private val order: OrderDTO,
    private val openedState: MutableState<OrderDTO?>
) : Function0<Unit> {
    override fun invoke() {
        openedState.value = order
    }
}
