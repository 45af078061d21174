/*
 * Runs the reserve request through runDealAction, which gets the same haptics, callback and state
 * holders as the other deal actions.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/** Открыть резерв. */
internal suspend fun runReserveAction(
    container: AppContainer,
    dealId: Int,
    reserveDays: MutableState<String>,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
) = runDealAction(haptics, onChanged, isActing, deal, actionError) {
    // reserveDays is read when this block runs, and non-numeric text is sent as null.
    requestReserve(container, dealId, reserveDays)
}
