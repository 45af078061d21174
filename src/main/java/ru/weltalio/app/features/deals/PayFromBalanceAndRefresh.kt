/*
 * Pays for a deal from balance by running payFromBalanceCall inside runDealAction with the
 * screen's haptics, callback and state holders.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * amount reaches DealDetailApi.payFromBalance unchanged, as a String.
 */
internal suspend fun payFromBalanceAndRefresh(
    container: AppContainer,
    dealId: Int,
    amount: String,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
) = runDealAction(haptics, onChanged, isActing, deal, actionError) { payFromBalanceCall(container, dealId, amount) }
