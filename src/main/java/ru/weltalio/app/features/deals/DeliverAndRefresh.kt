/*
 * Marks a deal delivered by running deliverCall inside runDealAction, which receives the screen's
 * haptics, change callback and state holders.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * The return type is inferred from runDealAction's result.
 */
internal suspend fun deliverAndRefresh(
    container: AppContainer,
    dealId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
) = runDealAction(haptics, onChanged, isActing, deal, actionError) { deliverCall(container, dealId) }
