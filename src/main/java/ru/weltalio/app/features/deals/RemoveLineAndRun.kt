/*
 * Removes a deal line through runDealAction, handing it the haptics, change callback and the
 * shared acting, deal and error states.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState

import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * Убирает позицию из сделки.
 */
internal suspend fun removeLineAndRun(
    container: AppContainer,
    dealId: Int,
    lineId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
) = runDealAction(haptics, onChanged, isActing, deal, actionError) {
    // The deal returned by removeDealLine is the block's result passed back to runDealAction.
    removeDealLine(container, dealId, lineId)
}
