/*
 * Reverts a deal's state through runDealAction, giving it the haptics, change callback and the
 * shared acting, deal and error states.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState

import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * Откатывает состояние сделки.
 */
internal suspend fun revertDealAndRun(
    container: AppContainer,
    dealId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
) = runDealAction(haptics, onChanged, isActing, deal, actionError) {
    // The deal returned by revertDealState is the block's result handed to runDealAction.
    revertDealState(container, dealId)
}
