/*
 * Cancels a deal by running cancelCall inside runDealAction, which receives the screen's haptics,
 * change callback and state holders.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * Suspending, so callers need a coroutine scope.
 */
internal suspend fun cancelAndRefresh(
    container: AppContainer,
    dealId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
) = runDealAction(haptics, onChanged, isActing, deal, actionError) { cancelCall(container, dealId) }
